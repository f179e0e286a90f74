/*
 * Copies each R id used by the library's own classes into package-private nested classes named
 * like R's (layout, id, string, anim, raw), so that code refers to BumpResources.id.status and the
 * like. Every field holds the same value as its R counterpart, read when its nested class is
 * initialized.
 */
package com.bumptech.bumpapi;

/**
 * The resource ids that the library's activities and services read, handed on from R.
 */
class BumpResources {

	/**
	 * Layout resources for the popup, its start, confirm and waiting views, and the text editor.
	 */
	static final class layout {
		static final int bump_api_popup = R.layout.bump_api_popup;
		static final int bump_start_view = R.layout.bump_start_view;
		static final int bump_confirm_view = R.layout.bump_confirm_view;
		static final int bump_waiting_view = R.layout.bump_waiting_view;
		static final int bump_edit_text = R.layout.bump_edit_text;
	}

	/**
	 * View ids; Phone and the tests look up status, the prompts, yes_button and close_window
	 * through R with these same values.
	 */
	static final class id {
		static final int api_popup = R.id.api_popup;
		static final int bump_logo = R.id.bump_logo;
		static final int close_window = R.id.close_window;
		static final int status = R.id.status;
		static final int progress = R.id.progress;
		static final int bump_icon = R.id.bump_icon;
		static final int bump_hand_left = R.id.bump_hand_left;
		static final int bump_hand_right = R.id.bump_hand_right;
		static final int bump_signal = R.id.bump_signal;
		static final int content_layout = R.id.content_layout;
		static final int notify_bar = R.id.notify_bar;
		static final int notify = R.id.notify;
		static final int start_prompt = R.id.start_prompt;
		static final int start_user_name = R.id.start_user_name;
		static final int start_edit_name = R.id.start_edit_name;
		static final int confirm_prompt = R.id.confirm_prompt;
		static final int yes_button = R.id.yes_button;
		static final int no_button = R.id.no_button;
		static final int waiting_prompt = R.id.waiting_prompt;
		static final int prompt_edit_text = R.id.prompt_edit_text;
		static final int text_edit_text = R.id.text_edit_text;
		static final int edit_text_okay = R.id.edit_text_okay;
		static final int edit_text_cancel = R.id.edit_text_cancel;
	}

	/**
	 * The tests compare the status line against bump_to_connect, bump_connecting and
	 * bump_warming_up. bump_default_action fills the start prompt when no action message is
	 * passed.
	 */
	static final class string {
		static final int bump_default_action = R.string.bump_default_action;
		static final int bump_edit_name = R.string.bump_edit_name;
		static final int bump_warming_up = R.string.bump_warming_up;
		static final int bump_to_connect = R.string.bump_to_connect;
		static final int bump_connecting = R.string.bump_connecting;
		static final int bump_please_wait = R.string.bump_please_wait;
		static final int bump_confirm_connect = R.string.bump_confirm_connect;
		static final int bump_waiting_for = R.string.bump_waiting_for;
		static final int bump_connected = R.string.bump_connected;
		static final int bump_you_canceled = R.string.bump_you_canceled;
		static final int bump_other_canceled = R.string.bump_other_canceled;
	}

	static final class anim {
		static final int bump_left_hand = R.anim.bump_left_hand;
		static final int bump_right_hand = R.anim.bump_right_hand;
		static final int bump_slide_down = R.anim.bump_slide_down;
		static final int bump_slide_up = R.anim.bump_slide_up;
		static final int bump_signal = R.anim.bump_signal;
	}

	static final class raw {
		static final int bump_blip = R.raw.bump_blip;
	}
}
