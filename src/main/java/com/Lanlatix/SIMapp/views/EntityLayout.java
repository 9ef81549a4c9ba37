/*
 * RelativeLayout that carries an entity id, an anonymous flag and a description. Callers attach
 * them through setters and read them back later. Until set they stay 0, false and null.
 */
package com.Lanlatix.SIMapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class EntityLayout extends RelativeLayout {

  public int getEntityId() {
    return entityId;
  }

  private int entityId;

  public boolean isAnonymous() {
    return anonymous;
  }

  private boolean anonymous;

  public String getDescription() {
    return description;
  }

  private String description;

  public void setEntityId(int entityId) {
    this.entityId = entityId;
  }

  public void setAnonymous(boolean anonymous) {
    this.anonymous = anonymous;
  }

  public void setDescription(String description) {
    this.description = description;
  }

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
