/*
 * Plain holder for a player's views, from its container and controls layer to the title, subtitle,
 * icon and seek bar, plus integer position and duration fields.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class PlayerViewHolder {
    public FrameLayout container;
    public View root;
    public View controlsLayer;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView icon;
    public SeekBar seekBar;
    public int position;
    public int duration;

}
