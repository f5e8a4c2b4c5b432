/*
 * Builds the launcher grid from a string array of activity class names. Each tile shows that
 * activity's manifest label and starts it on a tap. The column count comes from an integer
 * resource. The adapter reads the array captured in onCreate, so the set of tiles stays the same
 * for the activity's life.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: the app's top-level screens as tiles in a grid; a tap opens the screen.
 */
public class Dashboard extends AndromoActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] screens = getResources().getStringArray(R.array.dashboard_screens);
		RecyclerView grid = (RecyclerView) findViewById(R.id.recycler);
		grid.setLayoutManager(new ColumnGridLayoutManager(this,
						getResources().getInteger(R.integer.dashboard_columns)));
		grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View tile = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.dashboard_tile, parent, false);
				// An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the
				// inflated tile is the whole item view.
				return new RecyclerView.ViewHolder(tile) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				// The ComponentName takes this activity as its Context, so every class name is
				// resolved within this app's own package.
				final ComponentName screen = new ComponentName(Dashboard.this, screens[position]);
				TextView tile = (TextView) holder.itemView;
				try {
					tile.setText(getPackageManager().getActivityInfo(screen, 0)
									.loadLabel(getPackageManager()));
				} catch (PackageManager.NameNotFoundException e) {
					// A class the package manager does not know still gets a tile, labelled with
					// the raw class name, and tapping it still tries to start it.
					tile.setText(screens[position]);
				}
				tile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent().setComponent(screen));
					}
				});
			}

			@Override
			public int getItemCount() {
				return screens.length;
			}
		});
	}
}
