/*
 * Callback contract for receiving an HTTP status code and its response string.
 */
package com.zalrolix.fplib.workflow.selectphoto.clouddrive;

public interface IHttpErrorReciever
{
    public void OnHttpError(int statusCode, String response);
}
