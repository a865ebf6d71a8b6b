/*
 * Shows the group chat tab screen by inflating its layout when the activity is created, and holds
 * no state or other logic.
 */
package com.welvador.mycloud.ui;

import android.os.Bundle;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ui.util.BaseActivity;

public class GroupChatTab extends BaseActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_chat_tab);
	}

}
