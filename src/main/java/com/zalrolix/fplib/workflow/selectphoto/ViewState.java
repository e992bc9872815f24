/*
 * Four view states, with Unknown listed first, then Login, AlbumList and PhotoList.
 */
package com.zalrolix.fplib.workflow.selectphoto;

public enum ViewState {
    Unknown,
    Login,
    AlbumList,
    PhotoList
}
