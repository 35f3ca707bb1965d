/*
 * Seven kinds of media that a session or history entry carries; two static helpers test for
 * FileTransfer and Chat.
 */
package org.fenvavia.ngn.media;

/**
 * Kinds of session media.
 */
public enum NgnMediaType {
	None,
	Audio,
	Video,
	AudioVideo,
	SMS,
	Chat,
	FileTransfer;

	public static boolean isFileTransfer(NgnMediaType type) {
		return type == FileTransfer;
	}

	public static boolean isChat(NgnMediaType type) {
		return type == Chat;
	}
}
