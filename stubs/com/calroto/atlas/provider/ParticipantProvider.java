// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.provider;

import java.util.Map;

public interface ParticipantProvider {
    /** Fills result (a new map when null) with the participants matching filter, by id. */
    Map<String, Participant> getMatchingParticipants(String filter, Map<String, Participant> result);

    Participant getParticipant(String userId);
}
