/*
 * Builds a request serial number from the seed, the time to the millisecond and a four-digit
 * counter that floorMod keeps in 0..9999 even after the int wraps negative.
 */
package com.bririvo.invoice.openapi.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

/**
 * 生成请求流水号：种子 + 时间 + 序号，同一进程内每次请求都不相同
 */
public final class SerialNoUtil {

	private static final AtomicInteger sequence = new AtomicInteger();

	public static String generate(String seed) {
		int next = Math.floorMod(sequence.getAndIncrement(), 10000);
		return seed + DateTime.now().toString("yyyyMMddHHmmssSSS")
				+ String.format("%04d", next);
	}
}
