package com.Lanlatix.SIMapp.utils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart counterpart of JSONPostService: postData is the request body, and the reply is handed
 * on the same way.
 */
abstract public class JSONPostMultService extends JSONPostService {

  protected MultipartEntity postData;

  public JSONPostMultService(MultipartEntity postData) {
    super();
    this.postData = postData;
  }

  @Override
  protected HttpEntity getEntity() {
    return postData;
  }
}
