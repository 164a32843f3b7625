/*
 * Maps integer action ids to three shared Action objects, each with a plain and a colored string
 * resource. ActionList groups those shared instances into fixed sets of choices
 * (accept/prompt/reject and accept/reject). Both the static getAction and ActionList.getAction
 * resolve an id back to one of the shared instances.
 */
package com.zenralix.security.sdk;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.zenralix.security.miui.R;

public class Action {
	public static final int ACTION_ACCEPT = 3;
	public static final int ACTION_DEFAULT = 0;
	public static final int ACTION_PROMPT = 2;
	public static final int ACTION_REJECT = 1;

	// Must be initialized before the action lists below, which reference them.
	private static Action Accept = new Action(ACTION_ACCEPT, R.string.HIPS_Action_Accept, R.string.HIPS_Action_Accept_Colored);
	private static Action Prompt = new Action(ACTION_PROMPT, R.string.HIPS_Action_Prompt, R.string.HIPS_Action_Prompt_Colored);
	private static Action Reject = new Action(ACTION_REJECT, R.string.HIPS_Action_Reject, R.string.HIPS_Action_Reject_Colored);

	public static AcceptPromptReject actionAPR = new AcceptPromptReject();
	public static AcceptReject actionAR = new AcceptReject();

	protected int id;
	protected int name;
	private int coloredName;

	public int getId() {
		return id;
	}

	public int getName() {
		return name;
	}

	public CharSequence getName(Context context) {
		return context.getString(name);
	}

	public Action(int id, int name, int coloredName) {
		this.id = id;
		this.name = name;
		this.coloredName = coloredName;
	}

	public int getColoredName() {
		return this.coloredName;
	}

	public Spanned getColoredName(Context context) {
		// The colored string resource is parsed as HTML, so its markup becomes styling spans.
		return Html.fromHtml(context.getString(this.coloredName));
	}

	/**
	 * ACTION_DEFAULT and any unknown id have no Action and return null; for example, getAction(0)
	 * returns null.
	 */
	public static Action getAction(int action) {
		if (action == ACTION_ACCEPT) {
			return Accept;
		} else if (action == ACTION_PROMPT) {
			return Prompt;
		} else if (action == ACTION_REJECT) {
			return Reject;
		}

		return null;
	}

	public static abstract class ActionList {
		protected final Action[] actions;

		ActionList(Action... actions) {
			this.actions = actions;
		}

		/**
		 * @return array of available Action
		 */
		public Action[] getActions() {
			// Returns the internal array itself, not a copy, so writing to it changes the list
			// shared by every user.
			return actions;
		}

		/**
		 * Linear search by id; an id not in this list gives null. For example,
		 * actionAR.getAction(ACTION_PROMPT) is null, because that list holds only Accept and
		 * Reject.
		 */
		public Action getAction(int action) {
			for (int i = 0; i < actions.length; ++i) {
				if (actions[i].getId() == action) {
					return actions[i];
				}
			}

			return null;
		}
	}

	public static class AcceptPromptReject extends ActionList {
		AcceptPromptReject() {
			super(Accept, Prompt, Reject);
		}
	}

	public static class AcceptReject extends ActionList {
		AcceptReject() {
			super(Accept, Reject);
		}
	}
}
