package com.aldedor.valterex.triprecorder.amazons3;

/**
 * An exception including possible causes of upload against Amazon S3 getting interrupted.
 */
public class UploadIterruptedException extends RuntimeException {

	/**
	 * Unchecked, so it can be thrown without a throws clause. The serialVersionUID is fixed at 1
	 * to keep the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public UploadIterruptedException() {
		super();
	}

	public UploadIterruptedException(String message) {
		super(message);
	}

	public UploadIterruptedException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public UploadIterruptedException(Throwable throwable) {
		super(throwable);
	}
}
