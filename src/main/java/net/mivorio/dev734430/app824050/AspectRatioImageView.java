/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio. The aspectMode
 * attribute is a bit set read once in the constructor: bit 1 lets the available width fix the
 * height, bit 2 lets the available height fix the width, and both together fit the drawable inside
 * the available box. Before applying a mode, onMeasure can shrink the available space to a
 * fraction of a chosen ancestor's size. With no drawable, no mode, or no intrinsic size, ImageView
 * measures as usual.
 */
package net.mivorio.dev734430.app824050;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

	private final boolean widthDrivesHeight;
	private final boolean heightDrivesWidth;
	/**
	 * Id of the ancestor whose size caps the available space; -1, the default, turns the cap off.
	 */
	private final int parentId;
	/**
	 * The cap applies only when at least one of these ratios differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context,attrs,0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context,attrs,defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView,defStyle,0);
		// flag 1: height follows width, flag 2: width follows height
		widthDrivesHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode,0) & 1) == 1;
		heightDrivesWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode,0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId,-1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio,1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio,1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int modeWidth=MeasureSpec.getMode(widthMeasureSpec), 
			modeHeight=MeasureSpec.getMode(heightMeasureSpec),
			sizeWidth=MeasureSpec.getSize(widthMeasureSpec), 
			sizeHeight=MeasureSpec.getSize(heightMeasureSpec);
		// split up padding
		int hpadding=getPaddingLeft()+getPaddingRight();
		int vpadding=getPaddingTop()+getPaddingBottom();
		// Content box the drawable may fill: spec size minus padding, whatever the spec mode.
		double w = MeasureSpec.getSize(widthMeasureSpec) - hpadding, 
				h = MeasureSpec.getSize(heightMeasureSpec) - vpadding;
		// limit the available size to a fraction of the ancestor with parentId
		if(parentId != -1
				&& (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View parent = getParent() instanceof View ? (View)getParent() : null;
			// Stops at the first ancestor with parentId, or at a parent that is not a View, such
			// as the view root.
			while(parent != null)
			{
				if(parent.getId() == parentId)
				{
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if(lp != null)
					{
						// MATCH_PARENT and WRAP_CONTENT are negative, so for them the ancestor's
						// last measured size is used.
						double pw = (lp.width > 0 ? lp.width : parent
								.getMeasuredWidth());
						double pwmax = (pw * widthRatio) - hpadding;
						double ph = (lp.height > 0 ? lp.height : parent.getMeasuredHeight())
								* heightRatio - vpadding;
						// Only shrinks: ancestor 1000 px, widthRatio 0.5, hpadding 20 give pwmax
						// 480, so w 600 becomes 480. A zero measured size gives a non-positive
						// cap, which is ignored.
						if(pwmax > 0 && w > pwmax)
							w = pwmax;
						if(ph > 0 && h > ph)
							h = ph;
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		Drawable d = getDrawable();
		if(d != null)
		{
			if(widthDrivesHeight && heightDrivesWidth)
			{
				// need to constrain either way
				double iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
				if(iw>0&&ih>0)
				{
					// w 200, h 300 and a 100x50 drawable give scale min(2, 6) = 2, so the content
					// is 200x100 plus padding.
					double scale = Math.min(Math.abs(w/iw), Math.abs(h/ih));  
					int finalWidth = (int)(iw*scale+0.5) + hpadding;  
					int finalHeight = (int)(ih*scale+0.5) + vpadding;  
					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(finalHeight,MeasureSpec.EXACTLY));  
				}
				else
					super.onMeasure(widthMeasureSpec,heightMeasureSpec);
			}
			else if(widthDrivesHeight)
			{
				double iw = d.getIntrinsicWidth();
				if(iw>0)
				{
					double ih = d.getIntrinsicHeight();
					// w 200 with a 100x50 drawable gives height 100 plus vertical padding; the
					// width spec passes through unchanged.
					double finalHeight = (int)(w*ih/iw+0.5) + vpadding;  
					super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec((int)finalHeight,MeasureSpec.EXACTLY));  
				}
				else
					super.onMeasure(widthMeasureSpec,heightMeasureSpec);
			}
			else if(heightDrivesWidth)
			{
				double ih = d.getIntrinsicHeight();
				if(ih>0)
				{
					double iw = d.getIntrinsicWidth();
					double finalWidth = (int)(h*iw/ih+0.5) + hpadding;  
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)finalWidth,MeasureSpec.EXACTLY),heightMeasureSpec);  
				}
				else
					super.onMeasure(widthMeasureSpec,heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}
}
