/*
 * Holds two public strings, text and toolCompleted, both marked NonNull in the constructor.
 */
package com.milavio.events;

import androidx.annotation.NonNull;

public class ShowLoveDialogEvent {

	public String text;
	public String toolCompleted;

	public ShowLoveDialogEvent(@NonNull String text, @NonNull String toolCompleted) {
		this.text = text;
		this.toolCompleted = toolCompleted;
	}
}
