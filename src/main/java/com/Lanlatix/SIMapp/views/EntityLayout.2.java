package com.lanlatix.simapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Carries an entity's id, anonymous flag and description on its view. They stay 0, false and null
 * until set.
 */
public class EntityLayout extends RelativeLayout {
	
	private int entityId;
	private boolean anonymous;

	public int getEntityId() {
		return entityId;
	}

	public boolean isAnonymous() {
		return anonymous;
	}
	
	public String getDescription() {
		return description;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	private String description;
	
	public EntityLayout(Context context) {
		super(context);
	}

	public EntityLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EntityLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
