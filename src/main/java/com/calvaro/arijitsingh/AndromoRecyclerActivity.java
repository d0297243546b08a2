/*
 * Shows a grid of section tiles and opens the section a tile names. The grid uses a
 * ColumnGridLayoutManager whose column count comes from a resource, and an adapter that pairs
 * class-name entries with title entries by index. Each bound tile shows its title, queues a
 * fade-in, and on tap starts the activity whose name is the package name plus "." plus the class
 * name. Subclasses can supply other class names by overriding getActivityClassNames.
 */
package com.calvaro.arijitsingh;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * Base screen that shows one tile per app section in a grid laid out by ColumnGridLayoutManager,
 * above the banner area contentAdLayout. Tapping a tile opens that section.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recycler);

		final RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this,
				getResources().getInteger(R.integer.dashboard_columns)));
		// Titles are looked up by the same position as class names, and the item count is the
		// number of class names, so the titles array must be at least as long or binding throws
		// ArrayIndexOutOfBoundsException.
		recyclerView.setAdapter(new SectionAdapter(getActivityClassNames(),
				getResources().getStringArray(R.array.activity_titles)));
	}

	/**
	 * Section activity class names, relative to the application package.
	 */
	protected String[] getActivityClassNames() {
		return (getResources().getStringArray(R.array.activity_class_names));
	}

	private final class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final String[] classNames;

		private final String[] titles;

		SectionAdapter(final String[] classNames, final String[] titles) {
			this.classNames = classNames;
			this.titles = titles;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			// A bare anonymous ViewHolder is enough because binding reads only itemView; the tile
			// layout's root must be a TextView, since onBindViewHolder casts it.
			return (new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.dashboard_tile, parent, false)) { });
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			final TextView tile = (TextView) holder.itemView;
			tile.setText(titles[position]);
			tile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Class names are relative, so an entry Foo starts the component named
					// packageName + ".Foo" in this app.
					startActivity(new Intent().setClassName(AndromoRecyclerActivity.this,
							getPackageName() + "." + classNames[position]));
				}
			});
			tile.post(new ViewAnimationStarter(tile,
					AnimationUtils.loadAnimation(AndromoRecyclerActivity.this, android.R.anim.fade_in)));
		}

		@Override
		public int getItemCount() {
			return (classNames.length);
		}
	}
}
