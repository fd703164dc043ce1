package com.RalsaRio.quickaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RalsaRio.FFMHttpUtil;
import com.RalsaRio.FFMImgCache;
import com.RalsaRio.gallery.R;

import java.util.ArrayList;

/**
 * Popup that shows the added ActionItems as a row of views in mTrack. The views are inflated when
 * show() runs, not when items are added.
 */
public class ChatQuickAction extends CustomPopupWindow{
	private final View root;
	private final LayoutInflater inflater;
	private final Context context;
	
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	
	/**
	 * -1 means no position is set, so show() computes one itself.
	 */
	private int displayX = -1;
	private int displayY = -1;
	
	private int _itemRid = R.layout.chatoption_item;
	private ViewGroup mTrack;
	private int animStyle;
	private String mainTitle = null;
	private TextView mainTitleTV;
	private FFMImgCache imgcache = null;
	private String user_id = null;
	
	private ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();

	/**
	 * Constructor
	 * 
	 * @param anchor {@link View} on where the popup should be displayed
	 */
	public ChatQuickAction(View anchor) {
		super(anchor);
	
		this.context = anchor.getContext();
        this.inflater 	= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		root = (ViewGroup) inflater.inflate(R.layout.chatoptions, null);
		
		setContentView(root);
		
		mTrack 		= (ViewGroup) root.findViewById(R.id.tracks);
		mainTitleTV = (TextView)root.findViewById(R.id.mainTitle);
		animStyle 	= ANIM_AUTO;

	}
	
	//Public Functions Go Here
	public void setItemResourceId(int rid)
	{
		// Zero or negative ids are ignored, and the default item layout stays.
		if(rid > 0)
			_itemRid = rid;
	}
	
	public void setDisplayPosX(int posX)
	{
		displayX = posX;
	}
	
	public void setDisplayPosY(int posY)
	{
		displayY = posY;
	}
	
	public void setMainTitle(String mTitle)
	{
		mainTitle = mTitle;
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}
	
	public void setImgCache(FFMImgCache imgcache){
		this.imgcache = imgcache;
	}
	public void setUserId(String user_id){
		this.user_id = user_id;
	}



	/**
	 * Add action item
	 * 
	 * @param action  {@link ActionItem}
	 */
	public void addActionItem(ActionItem action) {
		actionList.add(action);		
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
	 * 
	 */
	public void show () {		
		preShow();
		
		int[] location 		= new int[2];
		
		int xPos=0, yPos=0;
		
		anchor.getLocationOnScreen(location);
		Rect anchorRect 	= new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] 
		                     + anchor.getHeight());
		
		// The title is shown only if it is non-empty. Otherwise the title view keeps its
		// visibility from the layout.
		if (!TextUtils.isEmpty(mainTitle))
		{
			mainTitleTV.setVisibility(View.VISIBLE);
			mainTitleTV.setText(mainTitle);
		}

		//setup the action items..
		createActionList();
		
		//automatically set the root's layout parameters		
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int rootHeight=root.getMeasuredHeight();
		int rootWidth=root.getMeasuredWidth();
		
		int screenWidth=windowManager.getDefaultDisplay().getWidth();
		
		// An explicit X wins. Otherwise the popup is centred, e.g. screen 480 and popup 200 give x
		// = 140.
		if (displayX != -1)
			xPos = displayX;
		else
			xPos = (screenWidth - rootWidth) / 2;
		
		if (displayY != -1)
			yPos = displayY;
		else
			yPos = anchorRect.top - rootHeight;
		
		
		//not enough room above the anchor: show below it, unless a Y was given
		if (displayY == -1 && rootHeight > anchorRect.top)
		{
			yPos = anchorRect.bottom;
			// false selects the PopDown styles, because the popup opens below the anchor.
			setAnimationStyle(screenWidth, anchorRect.centerX(), false);
		} 
		else {
			setAnimationStyle(screenWidth, anchorRect.centerX(), true);
		}
		
		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
	

	/**
	 * Set animation style
	 * 
	 * @param screenWidth screen width
	 * @param requestedX distance from left edge
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 * 		  and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {		
		// ANIM_AUTO picks the same styles as ANIM_GROW_FROM_LEFT. Any other value leaves the
		// window's animation unchanged.
		switch (animStyle) {
		case ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
			
		case ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;
					
		case ANIM_GROW_FROM_CENTER:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
		break;
		
		case ANIM_REFLECT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
		break;
	
		case ANIM_AUTO:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);

		break;
		}
	}

	/**
	 * Create action list
	 * 
	 */
	private void createActionList() {
		View view;
		String title;
		Drawable icon;
		View.OnClickListener listener;
		Boolean selected;

		mTrack.removeAllViews();
		for (int i = 0; i < actionList.size(); i++) {
			title 	= actionList.get(i).getTitle();
			icon 	= actionList.get(i).getIcon();
			listener= actionList.get(i).getListener();
			selected = actionList.get(i).getSelected();
			
			view 	= getActionItem(title, icon, listener, selected);
			
			view.setFocusable(true);
			view.setClickable(true);
			
			// mTrack was emptied above, so a second show() lists each item once.
			mTrack.addView(view);
		}
	}

	/**
	 * Get action item {@link View}
	 * 
	 * @param title action item title
	 * @param icon {@link Drawable} action item icon
	 * @param listener {@link View.OnClickListener} action item listener
	 * @return action item {@link View}
	 */
	private View getActionItem(String title, Drawable icon, View.OnClickListener listener, Boolean selected) {
		LinearLayout 	container	= (LinearLayout) inflater.inflate(_itemRid, null);
		ImageView 		img			= (ImageView) 	container.findViewById(R.id.icon);
		TextView 	 	text		= (TextView) 	container.findViewById(R.id.title);
			
		// A null selected value is treated as not selected.
		if (selected != null && selected)
		{
			//use highlighted button..style
			container.setBackgroundResource( R.drawable.action_item_btn_sel );
		}
		else
		{
			container.setBackgroundResource( R.drawable.action_item_btn );
		}
		
		// With a null icon the image stays empty, even for the "blog" item.
		if (icon != null) {
	    String user_id = this.user_id;
	    // Only the item titled exactly "blog" tries the user's saved logo file. This needs both a
	    // user id and an image cache.
	    if("blog".equals(title) && this.user_id != null && imgcache != null){
	      byte[] tempdata = FFMHttpUtil.loadFileFromPhone(context, "logo_" + user_id +".jpg");
	      // A file of 10 bytes or fewer, or no file at all, falls back to the given icon.
	      if(tempdata != null && tempdata.length > 10){
	        // Converts 32 units into pixels, rounded. E.g. scale 1.5 gives 48.5, which becomes 48.
	        int tempLogoWidth = (int)(32.0f * FFMImgCache.scale + 0.5f);
          int tempLogoHeight = (int)(32.0f * FFMImgCache.scale + 0.5f);
	        
	        Bitmap abm = imgcache.generateBitmap(tempdata, false, tempLogoWidth, tempLogoHeight);
	        img.setImageBitmap(abm);
	        img.setBackgroundResource(android.R.drawable.picture_frame);
	      }else{
	        img.setImageDrawable(icon);
	      }
	    }else{
	      img.setImageDrawable(icon);
	    }
	  }
		
		if (title != null)		text.setText(title);

		if (listener != null)	container.setOnClickListener(listener);
		
		return container;
	}
}
