/*
 * Adapts the claimed USB endpoint to InputStream for UsbReadLoop. Each read is a single
 * bulkTransfer with timeout 0, so it blocks until the device sends data. It returns the byte
 * count, or throws IOException when the transfer reports a negative result. Closing does nothing,
 * because UsbScanner closes the connection.
 */
package com.bririvo.Modules.posScanner;

import java.io.IOException;
import java.io.InputStream;

final class UsbInputStream extends InputStream {
	private UsbScanner scanner;
	public int maxPacketSize;
	
	public UsbInputStream(UsbScanner scanner) {
		this.scanner = scanner;
		this.maxPacketSize = scanner.inEndpoint.getMaxPacketSize();
	}
	  
	@Override
	public void close() {
		// 连接由 UsbScanner 关闭
	}

	@Override
	public int read() throws IOException {
		byte b[] = new byte[1];
		int count = read(b);

		if (count > 0) {
			// 将字节数据转换为整型，与 0xFF 做与运算，保留低 8 位的数据
	        count = b[0] & 0xff;
		}

		return count;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// 从指定端点读取数据
		int length = this.scanner.connection.bulkTransfer(this.scanner.inEndpoint, b, b.length, 0); // 第四个参数表示超时时长，如果设置为0，表示永远不会超时
		if (length < 0) {
			throw new IOException("读取失败"); // 读取失败
		}

		return length;
	}
}
