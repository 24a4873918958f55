/*
 * Stand-in for com.commonsware.cwac.merge.MergeAdapter (CommonsWare cwac-merge): a ListAdapter
 * that shows its pieces one after another, in the order they were added. A piece is either an
 * adapter or a single view; a piece set inactive is left out of the list until it is set active
 * again. Changes in a piece adapter are passed on to the list.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

	private final List<Piece> pieces = new ArrayList<Piece>();

	public MergeAdapter() {
		super();
	}

	public void addAdapter(ListAdapter adapter) {
		pieces.add(new Piece(adapter));
		adapter.registerDataSetObserver(new CascadeDataSetObserver());
		notifyDataSetChanged();
	}

	/**
	 * The view is one row of its own, not clickable.
	 */
	public void addView(View view) {
		pieces.add(new Piece(new SingleViewAdapter(view)));
		notifyDataSetChanged();
	}

	public void setActive(View view, boolean isActive) {
		for (Piece piece : pieces) {
			if (piece.adapter instanceof SingleViewAdapter && ((SingleViewAdapter) piece.adapter).view == view) {
				piece.isActive = isActive;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * @return the piece adapter that shows the row at position, or null past the end
	 */
	public ListAdapter getAdapter(int position) {
		for (Piece piece : pieces) {
			if (!piece.isActive) {
				continue;
			}
			int size = piece.adapter.getCount();
			if (position < size) {
				return piece.adapter;
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Piece piece : pieces) {
			if (piece.isActive) {
				total += piece.adapter.getCount();
			}
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (Piece piece : pieces) {
			if (!piece.isActive) {
				continue;
			}
			int size = piece.adapter.getCount();
			if (position < size) {
				return piece.adapter.getItem(position);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (Piece piece : pieces) {
			if (!piece.isActive) {
				continue;
			}
			int size = piece.adapter.getCount();
			if (position < size) {
				return piece.adapter.getItemId(position);
			}
			position -= size;
		}
		return -1;
	}

	/**
	 * Each piece adapter gets its own range of view types, so rows are only recycled within the
	 * piece that made them. The range is fixed by the pieces present, active or not.
	 */
	@Override
	public int getViewTypeCount() {
		int total = 0;
		for (Piece piece : pieces) {
			total += piece.adapter.getViewTypeCount();
		}
		return Math.max(total, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (Piece piece : pieces) {
			if (piece.isActive) {
				int size = piece.adapter.getCount();
				if (position < size) {
					int type = piece.adapter.getItemViewType(position);
					return (type < 0) ? type : typeOffset + type;
				}
				position -= size;
			}
			typeOffset += piece.adapter.getViewTypeCount();
		}
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (Piece piece : pieces) {
			if (!piece.isActive) {
				continue;
			}
			int size = piece.adapter.getCount();
			if (position < size) {
				return piece.adapter.isEnabled(position);
			}
			position -= size;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Piece piece : pieces) {
			if (!piece.isActive) {
				continue;
			}
			int size = piece.adapter.getCount();
			if (position < size) {
				return piece.adapter.getView(position, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	private class CascadeDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	}

	private static class Piece {
		final ListAdapter adapter;
		boolean isActive = true;

		Piece(ListAdapter adapter) {
			this.adapter = adapter;
		}
	}

	/**
	 * One view as a one-row adapter. Its row is never recycled, the view itself is the item.
	 */
	private static class SingleViewAdapter extends BaseAdapter {
		final View view;

		SingleViewAdapter(View view) {
			this.view = view;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public int getItemViewType(int position) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return view;
		}
	}
}
