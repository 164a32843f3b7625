/*
 * Defines three verdicts, each with a numeric id and two string resources, one plain and one in
 * HTML color, and fixed lists of the verdicts a permission may offer. The static block builds the
 * three constants once, and both list instances share them, so ids 3, 2 and 1 each map to one
 * Action object.
 */
package com.zenralix.security.service.core;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.zenralix.security.service.R;

public class Action extends Element {

	private static Action Accept, Prompt, Reject;
	/**
	 * This block must stay above actionAPR and actionAR: static initializers run in textual order,
	 * and if it came after them the lists would hold nulls.
	 */
	static
	{
		Accept = new Action(3, R.string.HIPS_Action_Accept, R.string.HIPS_Action_Accept_Colored);
		Prompt = new Action(2, R.string.HIPS_Action_Prompt, R.string.HIPS_Action_Prompt_Colored);
		Reject = new Action(1, R.string.HIPS_Action_Reject, R.string.HIPS_Action_Reject_Colored);
	}
	private int coloredName;

	public Action(int id, int name, int colored) {
		super(id, name);
		this.coloredName = colored;
	}

	public int getColoredName() {
		return coloredName;
	}

	public Spanned getColoredName(Context context) {
		return Html.fromHtml(context.getString(coloredName));
	}

	public abstract static class ActionList {
		protected final Action[] actions;

		ActionList(Action... actions) {
			this.actions = actions;
		}

		public Action[] getActions() {
			return actions;
		}

		/**
		 * Scans the list by id and returns null for an id the list lacks, such as 2 on an
		 * AcceptReject list.
		 */
		public Action getAction(int id) {
			for (int i = 0; i < actions.length; ++i)
				if (actions[i].getId() == id)
					return actions[i];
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
	
	public static AcceptPromptReject actionAPR = new AcceptPromptReject();
	public static AcceptReject actionAR = new AcceptReject();

	public static Action getAction(int id) {
		return (id == Accept.id ? Accept : (id == Prompt.id ? Prompt : (id == Reject.id ? Reject : null)));
	}
}
