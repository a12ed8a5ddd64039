/*
 * Subscribes the push connection to one channel id and ignores the outcome: subscribeChannels
 * sends a SUBSCRIBE message carrying the id as chids over PexConnection, and every callback method
 * is empty.
 */
package app.livechat.net;

import app.dialcode.ChatUtils;

import java.util.Hashtable;

import pex.PexCallback;
import pex.PexException;
import pex.PexFailure;
import pex.PexMessage;
import pex.PexResponse;
import pex.PexSubscribeMessage;
import pex.PexCommand;

@SuppressWarnings("unchecked")
public class ChannelSubscribeCallback implements PexCallback {
    public ChannelSubscribeCallback() {}

    /**
     * The message is dropped without notice when PexConnection is not CONNECTED, because
     * PexConnection.send forwards only in that state; a thrown PexException is only logged.
     */
    public void subscribeChannels(String channelId) {

        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("chids", channelId);
        PexMessage subscribeMessage = new PexSubscribeMessage(PexCommand.SUBSCRIBE, data);
        subscribeMessage.setCallback(this);
        try {
            PexConnection.send(subscribeMessage);
        } catch (PexException e) {
            ChatUtils.log(e + "");
        }
    }

    @Override
    public void onSuccess(PexResponse response, boolean isInstant) {

    }

    @Override
    public void onTimeout(PexMessage message) {

    }

    @Override
    public void onNext(PexResponse response) {

    }

    @Override
    public void onNotSent(PexMessage message) {

    }

    @Override
    public void onComplete(PexResponse response) {

    }

    @Override
    public void onFailure(PexFailure failure) {

    }
}
