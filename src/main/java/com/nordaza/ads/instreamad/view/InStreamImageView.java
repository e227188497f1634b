/*
 * Image view subclass that adds no behaviour of its own.
 */
package com.nordaza.ads.instreamad.view;

import android.content.Context;
import android.widget.ImageView;

public class InStreamImageView extends ImageView{

	public InStreamImageView(Context context) {
		super(context);
		
	}

}
