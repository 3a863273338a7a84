package com.teltario.linkrim.pclink;

import com.teltario.linkrim.R;
import com.uservoice.uservoicesdk.b_2;

final class FeedbackConfig extends b_2 {
	@Override
	public int bV() {
		return FeedbackUtils.mContext.getResources().getInteger(
				R.integer.asus_uservoice_topic_id_pclink);
	}

	@Override
	public int bW() {
		return FeedbackUtils.mContext.getResources().getInteger(
				R.integer.asus_uservoice_forum_id_pclink);
	}

	@Override
	public String bX() {
		FeedbackUtils.collectLog();
		return FeedbackUtils.zipPath;
	}
	
	@Override
	public int getPrimaryColor(){
		return FeedbackUtils.mContext.getResources().getColor(R.color.status_bar_color);
	}
}
