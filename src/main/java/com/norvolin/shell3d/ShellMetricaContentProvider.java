package com.norvolin.shell3d;

import com.yandex.metrica.MetricaContentProvider;

/**
 * The app's analytics device-id provider, authority "com.norvolin.shell3d.MetricaContentProvider".
 */
public class ShellMetricaContentProvider extends MetricaContentProvider {
}
