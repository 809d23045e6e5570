/*
 * Supplies participants by id from mParticipantMap. Each refresh first seeds that map from the
 * Hawk cache, then merges in the full user list from mApiService. When loading completes, the map
 * is written back to Hawk, the load time goes into SharedPreferences, the conversations list is
 * refreshed and the map is emitted on the PublishSubject. A lookup of an unknown id returns a
 * placeholder and starts a refresh that is throttled in time and once per id.
 * getMatchingParticipants narrows active participants by name text and an exclusion list, and
 * isAddingMoreUsers changes which non-matches it drops.
 */
package com.melterel.layer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melterel.plugins.AtlasCordova;
import com.calroto.atlas.provider.ParticipantProvider;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.HawkBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

/**
 * Participant provider backed by an in-memory map, a Hawk cache and the API user
 * list.
 */
public class MelteRelIdentityProvider implements ParticipantProvider {

    /**
     * Storage keys: the first names the SharedPreferences timestamp, the second the Hawk entry
     * holding the participant map.
     */
    private interface PreferenceFields {
        String LAST_USERLIST_UPDATE = "lastUserListUpdate";
        String HAWK_PARTICIPANT_LIST = "participantList";
    }

    /**
     * Read only by getMatchingParticipants. When it is true and there is an exclusion list,
     * excluded users and non-matching users are kept rather than removed in some cases.
     */
    public boolean isAddingMoreUsers = false;
    private String TAG = "ParticipantProvider";
    private final String LOG_TAG = "GAIdentityProvider";

    // Range of time to consider two refresh requests in response to unknown participants as "distinct"
    private long lastAutoRefreshTimestamp = 0;
    /**
     * 15000 ms, that is 15 seconds between auto-refreshes.
     */
    private final long MIN_MILLISECONDS_BETWEEN_AUTO_REFRESHES = 15000;
    /**
     * Ids that already triggered an auto-refresh. It is never cleared, clearCache included, so
     * each unknown id triggers at most one refresh for this object's lifetime.
     */
    private HashSet<String> unknownUserIdsAutoRefreshed = new HashSet<String>();


    /**
     * Keyed by user id. refresh may replace the whole map with the cached one, and the
     * subscriber's onNext merges API results into whichever map is current.
     */
    private Map<String, Participant> mParticipantMap = new HashMap<>();
    /**
     * The most recent userList call; null until refresh has run once.
     */
    private Observable<List<Participant>> mParticipantsStream;

    /**
     * User ids to keep out of matches; null or empty means no exclusions.
     */
    private List<String> filterOutParticipants = null;

    public class Participant implements com.calroto.atlas.provider.Participant, Comparable<com.calroto.atlas.provider.Participant> {
        public String firstName;
        public String lastName;
        public String status;
        public String avatarUpdatedAt = null;
        public String avatarFileName = null;
        public String id;

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            // Built by plain concatenation, so a null part appears as the text "null".
            return firstName + " " + lastName;
        }

        @Override
        public Uri getAvatarUrl() {

            Uri avatarUrl = null;
            if (avatarFileName != null) {
                String fullUrl = MelteRelAPI.getFullUrlForAvatar(this);
                avatarUrl = Uri.parse(fullUrl);
            }
            return avatarUrl;
        }

        @Override
        public int compareTo(com.calroto.atlas.provider.Participant another) {
            // Case-insensitive ordering by full name, so "ann lee" and "Ann Lee" compare equal.
            return getName().compareToIgnoreCase(another.getName());
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getStatus() {
            return status;
        }

        public String getAvatarUpdatedAt() {
            return avatarUpdatedAt;
        }

        public String getAvatarFileName() {
            return avatarFileName;
        }
    }

    private MelteRelAPI.MelteRelService mApiService = MelteRelAPI.getService();
    private boolean hasLoadedList = false;
    private PublishSubject mPublishSubject = PublishSubject.create();

    public List<String> getFilterOutParticipants() {
        return filterOutParticipants;
    }

    public void setFilterOutParticipants(List<String> filterOutParticipants) {
        this.filterOutParticipants = filterOutParticipants;
    }

    private SharedPreferences mSharedPreferences;

    public MelteRelIdentityProvider() {
        // Needs AtlasCordova.getActivity() to be non-null at construction; Hawk must be
        // initialised before refresh reads the cache.
        mSharedPreferences = AtlasCordova.getActivity().getSharedPreferences("melteRelAPI", Context.MODE_PRIVATE);

        Hawk.init(AtlasCordova.getActivity()).build();
    }

    public void refresh() {
        refresh(false, null);
    }

    public void refresh(boolean triggeredInResponseToUnknownUser, @android.support.annotation.Nullable String unknownUserId) {

        // Skip auto-refresh if one ran recently or this unknownUserId was already looked up
        // (presumably this unknownUserId just doesn't yet exist in our app)
        if (triggeredInResponseToUnknownUser) {
            // Example: last auto-refresh at 100000 ms and now at 110000 gives a gap of 10000,
            // under 15000, so it is skipped; at 116000 it runs. The first auto-refresh, while the
            // timestamp is still 0, is never held back by time.
            long currentTimeStamp = new Date().getTime();

            if (lastAutoRefreshTimestamp > 0) {
                long millisecondsSinceLastAutoRefresh = currentTimeStamp - lastAutoRefreshTimestamp;

                if (millisecondsSinceLastAutoRefresh < MIN_MILLISECONDS_BETWEEN_AUTO_REFRESHES) {
                    Log.d(LOG_TAG, "Skipping auto-refresh as it was triggered " + millisecondsSinceLastAutoRefresh + "  milliseconds ago");
                    return;
                }
            }

            // The id is recorded before the fetch, so if the fetch fails or the user is still
            // missing, that id never triggers another refresh.
            if (unknownUserId != null) {
                if (unknownUserIdsAutoRefreshed.contains(unknownUserId)) {
                    Log.d(LOG_TAG, "Skipping auto-refresh as we've already attempted to lookup userId " + unknownUserId);
                    return;
                } else {
                    unknownUserIdsAutoRefreshed.add(unknownUserId);
                }
            }
            // Only auto-refreshes move the window; a plain refresh() neither waits for it nor
            // resets it.
            lastAutoRefreshTimestamp = currentTimeStamp;
        }

        // Load cached list
        Map<String, Participant> cachedParticipantList = Hawk.get(PreferenceFields.HAWK_PARTICIPANT_LIST);
        // An empty or absent cache leaves the current map in place.
        if (cachedParticipantList != null && cachedParticipantList.size() > 0) {
            mParticipantMap = cachedParticipantList;
        }

        /**
         * Load the full userlist
         */
        Long updatedAfterTimestamp = 0L;
        Log.i(TAG, "Refreshing user list with profiles changed after " + updatedAfterTimestamp);

        mParticipantsStream = mApiService.userList(updatedAfterTimestamp);
        // onNext overwrites entries by id. Users absent from the response stay in the map, so
        // nothing is ever removed by a refresh.
        mParticipantsStream.subscribe(new Subscriber<List<Participant>>() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "Completed loading user list.");

                Date now = new Date();
                mSharedPreferences.edit().putLong(PreferenceFields.LAST_USERLIST_UPDATE, now.getTime()).commit();

                // The merged map is cached only after a successful completion.
                Hawk.put(PreferenceFields.HAWK_PARTICIPANT_LIST, mParticipantMap);

                hasLoadedList = true;

                if (AtlasCordova.conversationsList != null)
                    AtlasCordova.conversationsList.refresh();

                // Subscribers of getParticipantsSubject receive the whole map after each completed
                // load.
                mPublishSubject.onNext(mParticipantMap);
            }

            @Override
            public void onError(Throwable e) {
                // On failure nothing is cached, no timestamp is written and nothing is emitted.
                Log.e(TAG, "Failed to retrieve user list: " + e.getMessage());
            }

            @Override
            public void onNext(List<Participant> p) {

                for (Participant participant : p) {
                    mParticipantMap.put(participant.getId(), participant);
                }
            }
        });
    }

    @Override
    public Map<String, com.calroto.atlas.provider.Participant> getMatchingParticipants(String filter, Map<String, com.calroto.atlas.provider.Participant> result) {

        synchronized (mParticipantMap) {

            // A null result starts as a copy of every known participant, inactive ones included.
            if (result == null) {
                result = new HashMap<>();
                result.putAll(mParticipantMap);
            }

            // Without a filter, without exclusions and with a non-empty result, the result is
            // returned as it is.
            if (filter != null || filterOutParticipants != null && filterOutParticipants.size() != 0 || result.size() <= 0) {

                if (filter != null)
                    filter = filter.trim().toLowerCase();

                for (Participant p : mParticipantMap.values()) {
                    // Only active participants are added or removed here; inactive ones stay
                    // however result holds them.
                    if (p.getStatus().equals("active")) {

                        boolean filteredOutUsers = false;
                        if (filterOutParticipants != null) {
                            filteredOutUsers = filterOutParticipants.contains(p.getId());
                        }
                        boolean filterStringMatches = false;

                        if (p.getName() != null && filter != null) {
                            filterStringMatches = p.getName().toLowerCase().contains(filter);
                        }


                        // Fill list of users with total group members if no search text is entered
                        if (filter == null && !filteredOutUsers && result.get(p.getId()) == null) {
                            result.put(p.getId(), p);
                        } else if (filterStringMatches && !filteredOutUsers) {
                            result.put(p.getId(), p);
                        } else if (filterOutParticipants == null || filterOutParticipants.size() == 0 || (filter != null && isAddingMoreUsers && !filterStringMatches) || ((filteredOutUsers || filter != null) && !filterStringMatches && !isAddingMoreUsers)) {
                            result.remove(p.getId());
                        }
                    }
                }
            }
            return result;
        }
    }

    @Override
    public Participant getParticipant(String userId) {

        Participant participant;

        // Placeholders are not stored, so every lookup of an unknown id builds a new one and calls
        // the throttled refresh.
        if (mParticipantMap.get(userId) == null) {
            Log.d(LOG_TAG, "getParticipant requested for userId " + userId + " which is unknown.");

            participant = getPlaceholderParticipant(userId);
            // Replaces the placeholder's fixed id, so callers get back the id they asked for.
            participant.id = userId;
        } else {
            participant = mParticipantMap.get(userId);
        }


        return participant;
    }


    public void clearCache() {
        // Clears every key in the "melteRelAPI" preferences, not only the timestamp; the throttle
        // state is left as it was.
        mSharedPreferences.edit().clear().commit();
        Hawk.delete(PreferenceFields.HAWK_PARTICIPANT_LIST);
        mParticipantMap.clear();

        Log.i(TAG, "Cleared caches.");
    }

    /*
    * Sometimes messages come from users that we don't know about.
    * Test data is not always up-to-date
    * */
    public Participant getPlaceholderParticipant(String missingUserId) {

        Log.d(LOG_TAG, "getPlaceholderParticipant is being called due to an unknown user");
        Log.d(LOG_TAG, "Triggering refresh of user list in response to the unknown user request");


        // A boolean here to identify this as a response to an unknown user
        // makes our refresh method avoid anything that could result in
        // an infinite chain of rapidly repeated calls
        refresh(true, missingUserId);


        // Status and avatar fields stay null, so getAvatarUrl returns null for a placeholder.
        Participant placeholderParticipant = new Participant();
        placeholderParticipant.firstName = "New";
        placeholderParticipant.lastName = "User";
        placeholderParticipant.id = "9999999999";

        return placeholderParticipant;
    }

    /**
     * Null until refresh has run.
     */
    public Observable<List<Participant>> getParticipantsStream() {
        return mParticipantsStream;
    }

    /**
     * Emits the participant map after each completed load; nothing is replayed to late
     * subscribers.
     */
    public PublishSubject<HashMap> getParticipantsSubject() {
        return mPublishSubject;
    }
}
