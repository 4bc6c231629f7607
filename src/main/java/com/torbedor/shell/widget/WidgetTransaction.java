/*
 * Records widget operations as int arrays whose first element is the operation code, then replays
 * them against a WidgetController2.
 */
package com.torbedor.shell.widget;

import com.torbedor.shell.view.WidgetController2;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of widget changes that the engine builds and hands over through
 * IShellContext.postApplyTransaction; apply() runs them on the widget controller in order. A global
 * transaction ends with the engine's finishTransaction.
 */
public class WidgetTransaction {

	private static final int SHOW = 0;
	private static final int HIDE = 1;
	private static final int RESIZE = 2;

	private final boolean global;
	/**
	 * Array layouts: SHOW {code, id, x, y, onlyPos as 1 or 0}, HIDE {code, id}, RESIZE {code, id,
	 * width, height}; apply reads the fields at these positions.
	 */
	private final List<int[]> operations = new ArrayList<int[]>();

	public WidgetTransaction(boolean global) {
		this.global = global;
	}

	public void showWidget(int id, int x, int y, boolean onlyPos) {
		operations.add(new int[] { SHOW, id, x, y, onlyPos ? 1 : 0 });
	}

	public void hideWidget(int id) {
		operations.add(new int[] { HIDE, id });
	}

	public void changeWidgetSize(int id, int width, int height) {
		operations.add(new int[] { RESIZE, id, width, height });
	}

	public boolean isGlobal() {
		return global;
	}

	/**
	 * Operations are kept after apply, so a second call replays them all; an unknown code is
	 * skipped.
	 */
	public void apply(WidgetController2 controller) {
		for (int[] op : operations) {
			switch (op[0]) {
			case SHOW:
				controller.showWidgetAndSetPos(op[1], op[2], op[3], op[4] != 0);
				break;
			case HIDE:
				controller.hideWidget(op[1]);
				break;
			case RESIZE:
				controller.changeWidgetSize(op[1], op[2], op[3]);
				break;
			}
		}
	}

	@Override
	public String toString() {
		// Reports only how many operations there are, not what they are.
		return "WidgetTransaction [global=" + global + ", operations=" + operations.size() + "]";
	}
}
