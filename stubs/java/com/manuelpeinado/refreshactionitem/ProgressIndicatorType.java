/*
 * Stand-in for com.manuelpeinado.refreshactionitem.ProgressIndicatorType (RefreshActionItem for
 * ActionBarSherlock): how a RefreshActionItem shows work in progress, a spinner that does not
 * measure anything or a wheel that fills up to the progress value.
 */
package com.manuelpeinado.refreshactionitem;

public enum ProgressIndicatorType {
	INDETERMINATE,
	WHEEL
}
