/*
 * Receives the result of a stream info lookup for one AudioItem; on success it passes the radio,
 * the item and the stats to Radio107709.showTrackInfo.
 */
package com.fenvanix.japanese;

final class Radio107709$15
implements StreamInfoTask.ResolveCallback
{

    @Override
    public final void onResolved(ShoutcastStats result) {
        Radio107709.showTrackInfo(radio, item, result);
    }
    
    Radio107709$15(Radio107709 radio107709, AudioItem audioitem) {
        radio = radio107709;
        item = audioitem;
    }

    final Radio107709 radio;
    final AudioItem item;

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message in lastBadHtml; every other code is ignored.
        switch (errorCode) {
            default:
                break;
            case -3:
            case -1:
                radio.lastBadHtml = message;
                break;
            
        }
    }
}
