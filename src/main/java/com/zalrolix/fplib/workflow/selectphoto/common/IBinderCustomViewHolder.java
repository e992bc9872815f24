/*
 * Declares one callback for binding an arbitrary item object to a view holder.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

public interface IBinderCustomViewHolder {
    public void BinderCustomViewHolder(Object itemObj);
}
