/*
 * Receives the result of a stream info lookup for one item: on success it shows the Shoutcast
 * stats through the owner.
 */
package com.fenvanix.japanese;

final class Radio107700$15 implements StreamInfoTask.ResolveCallback {
	final Radio107700 owner;
	final AudioItem item;
	
	Radio107700$15(final Radio107700 radio,final AudioItem audioItem) {
		this.owner=radio;
		this.item=audioItem;
	}
	
	@Override
	public final void onResolved(final ShoutcastStats shoutcastStats) {
		Radio107700.showTrackInfo(this.owner,this.item,shoutcastStats);
	}
	
	@Override
	public final void onError(final String lastBadHtml,final int error) {
		// Only codes -3 and -1 store the page text; other codes leave lastBadHtml unchanged.
		switch(error) {
			case -3:
			case -1:
				this.owner.lastBadHtml=lastBadHtml;
			default:
		}
	}
}
