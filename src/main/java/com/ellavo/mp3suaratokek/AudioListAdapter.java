/*
 * Adapts a Playlist that may be null or replaced at any time to RecyclerView rows built from the
 * given row layout. The item count and getItem both read through the playlist. Binding fills the
 * state column only for the playlist's current index, using its playerState. The tap and
 * long-press listeners are set once per created holder and read the holder's position when the
 * event fires, so a recycled row reports the position it shows now.
 */
package com.ellavo.mp3suaratokek;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title, and the current track also shows
 * the play state. A tap selects the row; a long press builds the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

  /**
   * Receives the tapped row's adapter position, which is RecyclerView.NO_POSITION (-1) if the row
   * is no longer bound to an item.
   */
  public interface ItemSelectListener {
    void onItemSelected(int position);
  }

  /** Fills a row's context menu; the activity's onContextItemSelected receives the choice. */
  public interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final ItemSelectListener itemSelectListener;
  private final ContextMenuListener contextMenuListener;
  private final int rowLayout;
  /**
   * Null means an empty list: getItemCount then returns 0.
   */
  private Playlist playlist;

  public AudioListAdapter(Context context, ItemSelectListener itemSelectListener,
      ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
    this.context = context;
    this.itemSelectListener = itemSelectListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Every row is rebound, because the new playlist may differ in size and in its current index.
    notifyDataSetChanged();
  }

  /** The item at position, or null for a bad position. */
  public AudioItem getItem(int position) {
    return (playlist != null) ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Passing parent gives the row its layout params; false leaves attaching to RecyclerView.
    View view = LayoutInflater.from(context).inflate(rowLayout, parent, false);
    final RowHolder holder = new RowHolder(view);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at click time and not captured at creation, because the same holder
        // is rebound to other positions as rows recycle.
        itemSelectListener.onItemSelected(holder.getAdapterPosition());
      }
    });
    view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v,
          ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText((item != null) ? item.title : null);
    // This runs only when getItemCount is above 0, so playlist is not null here.
    if (playlist.isCurrentIndex(position)) {
      holder.state.setText(stateText(playlist.playerState));
    } else {
      // The state is cleared because a recycled holder may still show the state text of a row that
      // was current.
      holder.state.setText(null);
    }
  }

  /**
   * Returns a string resource id for setText(int); Stopped falls to the default branch.
   */
  private int stateText(AudioService.PlaybackState state) {
    switch (state) {
      case Preparing:
        return R.string.audio_state_preparing;
      case Playing:
        return R.string.audio_state_playing;
      case Paused:
        return R.string.audio_state_paused;
      default:
        return R.string.audio_state_stopped;
    }
  }

  static class RowHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView state;

    RowHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.row_title);
      state = (TextView) view.findViewById(R.id.row_state);
    }
  }
}
