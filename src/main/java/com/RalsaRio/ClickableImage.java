/*
 * An ImageView that carries one arbitrary object alongside its picture, set and read through
 * setImageObj and getImageObj, with both constructors passing straight to ImageView.
 */
package com.RalsaRio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ClickableImage extends ImageView {
	
	private Object _imgobj = null;
	
	
	public ClickableImage (Context a_ctx){
		super(a_ctx);
	}
	
	public ClickableImage (Context a_ctx, AttributeSet a_attributeSet){
		super(a_ctx, a_attributeSet);		
	}
	
	public Object getImageObj(){
		return _imgobj;
	}
	
	public void setImageObj (Object obj){
		_imgobj = obj;
	}
}
