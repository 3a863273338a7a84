package com.teltario.linkrim;

import java.io.File;

class TransferRequest {

	final FileChannel channel;
	long length;
	File[] files;

	TransferRequest(FileChannel channel, long length, File[] files) {
		this.channel = channel;
		this.length = length;
		this.files = files;
	}
}
