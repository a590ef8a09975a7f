package com.lanvivia.framework.core.util;

import java.util.Map;

/**
 * 替身: 代替 lanvivia 框架(com.lanvivia.framework)中的 CollectionUtil, 只含 DexEncryptRsa 与 DexEncryptSm2 调用的方法。
 */
public class CollectionUtil {

	public static boolean isNotEmpty(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}
}
