/*
 * Activity base whose title bar lets the user switch among sections of type T, in one of two modes
 * chosen by isMaterialDesign(). In material mode the sections fill a Spinner backed by
 * SectionAdapterMD, and a selection arrives through onItemSelected. Otherwise a tap on the title
 * toggles an overlay ListView that animates down from the top. Tapping an item then calls
 * switchSection, which updates the title and calls onSectionSelected. setSections and the toggle
 * methods need the views and animations that initHeadControl looks up. Subclasses supply
 * getSectionDisplayName and react in onSectionSelected.
 */
package android.alibaba.support.base.activity.selector;

import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.alibaba.support.base.activity.selector.adapter.SectionAdapter;
import android.alibaba.support.base.activity.selector.adapter.SectionAdapterMD;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;

import java.util.ArrayList;

import unnamed.Logger5;

/**
 * @Description:        Activity 如果有多个 section，title 处的点击可以呼出一个列表来让用户切换 section。
 * 	the following properties will be set by default.<br/>
 * 			<ul>
 *			    <li> add features to change section
 *			</ul>
 * <p/>
 * method you may need to overrides.<br/>
 * 			<ul>
 *			    <li> getSectionDisplayName
 *			    <li> onSectionSelected
 *			</ul>
 */
public abstract class ListSectionActivity<T> extends ParentSecondaryActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	private static final String TAG = "ListSectionActivity";
	/**
	 * When true, taps on the title are ignored and the spinner is disabled.
	 */
	private boolean 			mDisableSelection;
	/**
	 * True while the overlay list is shown; handleTitleAction reads it to choose between showing
	 * and hiding.
	 */
	private boolean 			isSelecting = false;
	/**
	 * Inflated lazily on the first showSections and kept afterwards, being only shown or hidden.
	 */
	View 					 	sectionContainer; // overlay holding the section list
	private ListView 			listView; 		// section list
	Animation 					showAnimation; 	// show animation
	Animation 					hideAnimation; 	// hide animation
	private SectionAdapter<T> 	adapter;
	TextView 					titleTxt;
	ImageView 					arrowImg;
	Button 						rightBtn;
	Spinner 					mSpinner;

	public boolean isDisableSelection() {
		return mDisableSelection;
	}

	/**
	 * Returns early if the state is unchanged. Disabling makes the right button INVISIBLE, so it
	 * keeps its space; enabling forces it VISIBLE even if setRightTextAndAction had set it GONE.
	 */
	public void disableSelection(boolean disableSelection) {
		if(mDisableSelection == disableSelection)
			return;
		if(disableSelection) {
			arrowImg.setVisibility(View.GONE);
			setRightBtnVisible(false);
			mSpinner.setEnabled(false);
		}else {
			arrowImg.setVisibility(View.VISIBLE);
			setRightBtnVisible(true);
			mSpinner.setEnabled(true);
		}
		mDisableSelection = disableSelection;
	}

	// 返回true时，调用setSections()不会立即切换到Section[0]
	public boolean redirectSectionOnInitializedSection() {
		// With the default false, setSections selects the first section at once in list mode, or
		// attaches the item-selected listener in material mode.
		return false;
	}

	/**
	 * @Description:sub class need to provide str to display on section title.
	 */
	public abstract String getSectionDisplayName(T section);

	/**
	 * @Description:标题栏布局，带有箭头ID:id_arrow_ctrl_header_action_bar
	 */
	public int getLayoutHeader() {
		return R.layout.view_action_bar_list_selector;
	}

	@Override
	public int getToolbarCustomViewLayout() {
		return R.layout.view_action_bar_list_selector_md;
	}

	@Override
	public boolean isNeedToolbarCustomView() {
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// In material mode no clicks are handled here. In list mode both the title and the overlay
		// container toggle the list, so a tap on the dim area around the list closes it.
		if(!isMaterialDesign()) {
			if(id == R.id.id_back_ctrl_header_action_bar)
				getOnBackPressedDispatcher().onBackPressed();
			else if (id == R.id.id_title_view_ctrl_header_action_bar)
				handleTitleAction();
			else if(id == R.id.id_activity_parent_list_container)
				handleTitleAction();
		}
	}

	@Override
	public void onScreenRotateAfter(int oldOrientation) {
		super.onScreenRotateAfter(oldOrientation);
		// Refreshes the list rows after rotation so they are redrawn for the new orientation.
		if(adapter != null) adapter.notifyDataSetChanged();
	}

	private void showSections() {
		if(sectionContainer == null) {
			// Added on top of the page as a full-size content view the first time only; later
			// calls just make it visible.
			sectionContainer = this.getLayoutInflater().inflate(R.layout.layout_activity_parent_list,null);
			sectionContainer.setOnClickListener(this);
			
			listView = (ListView)sectionContainer.findViewById(R.id.id_activity_parent_list_list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// add a semi-transparent background as dialog to overlap the page, add a listener to handle click event
			addContentView(sectionContainer, param);
		}
		sectionContainer.setVisibility(View.VISIBLE);
		// basic animation for selected items
		listView.startAnimation(showAnimation);
		isSelecting = true;
	}

	public void onSectionShowing() { }

	public void hideSections() {
		// The container stays visible during the animation; the listener set in initHeadControl
		// sets it GONE when the animation ends.
		listView.startAnimation(hideAnimation);
		isSelecting = false;
	}
	
	private void handleTitleAction() {
		if(mDisableSelection) return;
		if(isSelecting) {
			// The arrow points up while the list is open and down while it is closed.
			arrowImg.setImageDrawable(ContextCompat.getDrawable(ListSectionActivity.this, R.drawable.ic_arrow_down_full_black));
			hideSections();
		}
		else {
			arrowImg.setImageDrawable(ContextCompat.getDrawable(ListSectionActivity.this, R.drawable.ic_arrow_up_full_black));
			showSections();
			onSectionShowing();
		}
	}

	@Override
	public void initHeadControl() {
		super.initHeadControl();
		titleTxt = (TextView) findViewById(R.id.id_title_ctrl_header_action_bar);
		mSpinner = (Spinner) findViewById(R.id.id_title_ctrl_header_action_bar_spinner);
		arrowImg = (ImageView)findViewById(R.id.id_arrow_ctrl_header_action_bar);
		rightBtn = (Button)findViewById(R.id.id_button1_ctrl_header_action_bar);

		View viewRoot = findViewById(R.id.id_title_view_ctrl_header_action_bar);
		viewRoot.setOnClickListener(this);

		View backView = findViewById(R.id.id_back_ctrl_header_action_bar);
		if (backView != null) {
			backView.setOnClickListener(this);
		}
		mSpinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {
					onSectionShowing();
				}
				// Returning false lets the spinner still handle the touch and open its dropdown;
				// onSectionShowing fires on finger release.
				return false;
			}
		});

		showAnimation = onCreateShowSectionAnimation();
		hideAnimation = onCreateHideSectionAnimation();
		// Hiding the container is deferred to the end of the hide animation so the list can slide
		// out first.
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				sectionContainer.setVisibility(View.GONE);
			}
		});
	}

	public Animation onCreateShowSectionAnimation() {
		// Slides the list down from one of its own heights above into place, while alpha rises
		// from 0.6 to 1 over 300 ms with acceleration.
		TranslateAnimation trans = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		AlphaAnimation alpha= new AlphaAnimation(0.6f, 1.0f);

		AnimationSet as = new AnimationSet(true);
		as.addAnimation(trans);
		as.addAnimation(alpha);
		as.setInterpolator(new AccelerateInterpolator());
		as.setDuration(300);
		return as;
	}

	public Animation onCreateHideSectionAnimation() {
		// Moves the list up by one parent height, so it fully clears the screen even when the list
		// is shorter than its parent.
		TranslateAnimation trans = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f);

		AlphaAnimation alpha= new AlphaAnimation(1.0f, 0.6f);

		AnimationSet as = new AnimationSet (true);
		as.addAnimation(trans);
		as.addAnimation(alpha);
		as.setInterpolator(new AccelerateInterpolator());
		as.setDuration(300);
		return as;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// basic animation for selected items
		listView.startAnimation(hideAnimation);
		// The adapter marks the tapped row before the list hides. A null item skips the switch,
		// and the cast to T is unchecked.
		adapter.setSelected(position); // run a filter
		hideSections();
		Object data = parent.getItemAtPosition(position);
		if(data == null) return;
		switchSection((T)data);
	}

	public void setRightTextAndAction(String text,View.OnClickListener onClickListener) {
		rightBtn.setText(text);
		rightBtn.setOnClickListener(onClickListener);
		// Null or empty text hides the button with GONE, so it takes no space.
		if(TextUtils.isEmpty(text)) {
			rightBtn.setVisibility(View.GONE);
		}else {
			rightBtn.setVisibility(View.VISIBLE);
		}
	}

	public void setRightBtnVisible(boolean visible) {
		if(visible) rightBtn.setVisibility(View.VISIBLE);
		else rightBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Subclasses override this to load the chosen section; the default only calls
	 * getSectionDisplayName when Logger5 logging is enabled.
	 */
	public void onSectionSelected(T section) {
		if(Logger5.isLoggable()) {
			getSectionDisplayName(section);
		}
	}
	
	/**
	 * @Description:        toggle section.(In this method , you may want to reload different type of list.)
	 * 						this method will also change titleTxt.
	 */
	public void switchSection(T section) {
		if(section == null)
			return;

		// Goes down the list-mode path in non-material mode or when the spinner is hidden: the
		// title and arrow update and onSectionSelected is called directly. Otherwise the spinner
		// moves to the section's index, and onSectionSelected then comes from onItemSelected once
		// the listener is attached. A section not found by indexOf (equals-based) changes nothing.
		if(!isMaterialDesign() || View.GONE == mSpinner.getVisibility()) {
			if(titleTxt != null) {
				titleTxt.setText(getSectionDisplayName(section));
				arrowImg.setImageDrawable(ContextCompat.getDrawable(ListSectionActivity.this, R.drawable.ic_arrow_down_full_black));
			}
			onSectionSelected(section);
		} else {
			int pos = adapter.getArrayList().indexOf(section);
			if (-1 != pos) {
				mSpinner.setSelection(pos);
				return;
			}
		}
	}
	
	/**
	 * @Description:        use this method to initialize the activity.
	 * @param arrayList     the sections to show
	 */
	public void setSections(ArrayList<T> arrayList) {
		// A null or empty list is ignored, leaving any earlier sections in place.
		if(arrayList == null || arrayList.size() <= 0) 
			return;
		if(isMaterialDesign()) {
			// Creates the adapter once and reuses it on later calls, only replacing its list.
			mSpinner.setAdapter(adapter != null ? adapter : (adapter = new SectionAdapterMD<T>(this, mSpinner, new SectionAdapter.SectionDisplayName<T>() {

				@Override
				public String getSectionDisplayName(T section) {
					return ListSectionActivity.this.getSectionDisplayName(section);
				}
			})));
			adapter.setArrayList(arrayList);
			if(!redirectSectionOnInitializedSection()) mSpinner.setOnItemSelectedListener(this);
		}
		else {
			if(adapter == null) {
				adapter = new SectionAdapter<T>(this, new SectionAdapter.SectionDisplayName<T>() {

					@Override
					public String getSectionDisplayName(T section) {
						return ListSectionActivity.this.getSectionDisplayName(section);
					}
				});
			}
			adapter.setArrayList(arrayList);
			// Switches straight to the first section, for example section A of the list [A, B, C].
			if(!redirectSectionOnInitializedSection()) switchSection(arrayList.get(0));
		}
	}
	
	public void setTitlesIcon(ArrayList<Integer> iconList) {
		// Ignored on an empty list or before setSections has created the adapter.
		if(iconList != null && iconList.size() > 0) {
			if(adapter != null) {
				adapter.setTextIcon(iconList);
			}
		}
	}

	/**
	 * For subclasses that return true from redirectSectionOnInitializedSection and attach the
	 * listener themselves later.
	 */
	public void setSpinnerOnItemSelectedListener() {
		mSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Null items are skipped; otherwise the item is cast unchecked to T and passed to
		// onSectionSelected.
		Object section = parent.getItemAtPosition(position);
		if(section == null)
			return;
		onSectionSelected((T)section);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * @Description:        Initialize the body control 
	 */
	@Override
	public void initBodyControl() {
	}

	@Override
	public int getLayoutContent() {
		return R.layout.activity_parent_secondary;
	}

}
