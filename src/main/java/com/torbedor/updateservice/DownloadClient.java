package com.torbedor.updateservice;

/**
 * Downloads the response to one request from a service.
 *
 * @param <P> request parameters
 * @param <R> response
 */
public interface DownloadClient<P, R> {

	/**
	 * @param requestId tags the request in the logs
	 * @return the response, or null when the download or its parsing failed
	 */
	R download(int requestId, P params);
}
