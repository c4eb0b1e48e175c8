/*
 * Shows dialog 2 for an item with only its title and description, clearing the artist, album, year
 * and Shoutcast fields after removing dialog 3.
 */
package com.fenvanix.japanese;

final class Radio107695$17 implements Runnable {
        final AudioItem item;
        final Radio107695 radio;

Radio107695$17(Radio107695 paramRadio107695, AudioItem paramAudioItem) {
            radio = paramRadio107695;
            item = paramAudioItem;
        }

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            Radio107695.access$5200(radio);
            // Unlike the track-info callback, access$5400 runs before the fields are filled rather
            // than after.
            Radio107695.access$5400(radio);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio107695.access$5000(radio);
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
