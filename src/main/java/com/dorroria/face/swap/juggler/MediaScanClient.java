/*
 * Asks the media scanner to index OutputScreen's saved PNG: the constructor connects, the
 * connected callback scans saveDir plus fileName, and the completion callback disconnects, so each
 * instance serves one scan.
 */
package com.dorroria.face.swap.juggler;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

	MediaScannerConnection scanner;

	final OutputScreen outputScreen;

	MediaScanClient(OutputScreen outputScreen) {
		this.outputScreen = outputScreen;
		scanner = new MediaScannerConnection(outputScreen.getApplicationContext(), this);
		scanner.connect();
	}

	@Override
	public final void onMediaScannerConnected() {
		scanner.scanFile(outputScreen.saveDir + outputScreen.fileName, "image/png");
	}

	@Override
	public final void onScanCompleted(String path, Uri uri) {
		scanner.disconnect();
	}

}
