package com.teltario.linkrim.pclink;

import com.teltario.linkrim.R;
import com.uservoice.uservoicesdk.Config;

/**
 * Reads FeedbackUtils.mContext, so it works only after FeedbackUtils has been initialized with a
 * context.
 */
final class FeedbackConfig extends Config {
	@Override
	public int getTopicId() {
		return FeedbackUtils.mContext.getResources().getInteger(
				R.integer.asus_uservoice_topic_id_pclink);
	}

	@Override
	public int getForumId() {
		return FeedbackUtils.mContext.getResources().getInteger(
				R.integer.asus_uservoice_forum_id_pclink);
	}

	@Override
	public String getAttachmentPath() {
		// Regenerates the log zip on every request before returning its path.
		FeedbackUtils.collectLog();
		return FeedbackUtils.zipPath;
	}
	
	@Override
	public int getPrimaryColor(){
		return FeedbackUtils.mContext.getResources().getColor(R.color.status_bar_color);
	}
}
