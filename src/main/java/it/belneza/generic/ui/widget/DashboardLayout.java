package it.belneza.generic.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the visible children as equal-sized cells in a grid, choosing the column count that
 * best balances horizontal and vertical spacing.
 */
public class DashboardLayout extends ViewGroup {
	
	private int maxChildWidth = 0;
	private int maxChildHeight = 0;

	public DashboardLayout(Context context) {
		super(context, null);
	}

	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		final int count = getChildCount();

		/*
		 * Count non-gone children.
		 */
		int visibleCount = 0;
		for (int i = 0; i < count; i++) {
			if (getChildAt(i).getVisibility() != View.GONE) {
				visibleCount++;
			}
		}

		if (visibleCount == 0) {
			return;
		}

		/*
		 * Increase the number of columns while the horizontal and vertical
		 * spacing get closer to each other; grids that are not completely
		 * filled are penalized.
		 */
		int columns = 1;
		int rows = 1;
		int xDiv = 0;
		int yDiv = 0;
		int fitness = Integer.MAX_VALUE;
		do {
			// This is ceil(visible/columns).
			rows = (visibleCount - 1) / columns + 1;
			final int xDivTmp = (width - (maxChildWidth * columns))
					/ (columns + 1);
			final int yDivTmp = (height - (maxChildHeight * rows))
					/ (rows + 1);

			// Example: 6 children of 100x100 in 600x400. Three columns give spacing 75 and 66, so
			// fitness is 9. Four columns leave a partial grid: |40-66|*10 = 260, which ends the
			// search at three.
			final int fitnessTmp = Math.abs(yDivTmp - xDivTmp)
					* ((columns * rows == visibleCount) ? 1 : 10);

			if (fitnessTmp >= fitness) {
				// exit if this column count creates worse fit.
				columns = columns - 1;
				// Decrementing makes visibleCount/columns+1 equal the ceil formula used in the
				// loop.
				visibleCount = visibleCount - 1;
				rows = visibleCount / columns + 1;
				xDiv = (width - (maxChildWidth * columns)) / (columns + 1);
				yDiv = (height - (maxChildHeight * rows)) / (rows + 1);
				break;
			}
			fitness = fitnessTmp;
			xDiv = xDivTmp;
			yDiv = yDivTmp;

			// A single row can't get any better with more columns.
			if (rows == 1) {
				break;
			}
			columns = columns + 1;

		} while (true);
		// Children larger than the space give negative spacing. Clamping it makes the cells shrink
		// instead.
		xDiv = Math.max(0, xDiv);
		yDiv = Math.max(0, yDiv);
		// Example: width 600, spacing 75, 3 columns gives (600-300)/3 = 100 per cell.
		int columnWidth = (width - (xDiv * (columns + 1))) / columns;
		int rowHeight = (height - (yDiv * (rows + 1))) / rows;

		/*
		 * Place the visible children cell by cell; when there is no spacing,
		 * the last column and the last row stretch to the edge.
		 */
		int itemsPlaced = 0;
		for (int i = 0; i < count; i++) {

			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}

			int row = itemsPlaced / columns;
			int col = itemsPlaced % columns;

			int l1 = col * columnWidth + (col + 1) * xDiv;
			int t1 = row * rowHeight + (row + 1) * yDiv;
			int r1 = (xDiv == 0 && col == (columns - 1)) ? width : l1 + columnWidth;
			int b1 = (yDiv == 0 && row == (rows - 1)) ? height : t1
					+ rowHeight;
			child.layout(l1, t1, r1, b1);
			itemsPlaced++;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		maxChildHeight = 0;
		maxChildWidth = 0;

		// First pass: find the largest child, each child bounded by the parent width.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.AT_MOST);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.AT_MOST);

		final int count = getChildCount();

		/*
		 * Find the largest child (both width and height) to help with the
		 * max rect layout.
		 */
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				maxChildWidth = Math.max(maxChildWidth,
						child.getMeasuredWidth());
				maxChildHeight = Math.max(maxChildHeight,
						child.getMeasuredHeight());
			}
		}

		// Second pass: every visible child gets exactly the largest size, so all cells match.
		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
				maxChildWidth,
				MeasureSpec.EXACTLY);
		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
				maxChildHeight,
				MeasureSpec.EXACTLY);
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			}
		}

		setMeasuredDimension(resolveSize(maxChildWidth, widthMeasureSpec),
				resolveSize(maxChildHeight, heightMeasureSpec));

	}

}
