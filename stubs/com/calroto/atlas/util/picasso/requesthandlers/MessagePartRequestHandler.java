// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.util.picasso.requesthandlers;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.MessagePart;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Lets Picasso load a sent message part's bytes by its id ("layer:///messages/.../parts/N").
 */
public class MessagePartRequestHandler extends RequestHandler {
    private final LayerClient mLayerClient;

    public MessagePartRequestHandler(LayerClient layerClient) {
        mLayerClient = layerClient;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri != null && "layer".equals(data.uri.getScheme()) && data.uri.getPath().contains("/parts/");
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        MessagePart part = mLayerClient.getMessagePart(request.uri);
        if (part == null) throw new IOException("No message part " + request.uri);
        return new Result(new ByteArrayInputStream(part.getData()), Picasso.LoadedFrom.DISK);
    }
}
