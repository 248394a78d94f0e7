/*
 * Converts between WGS-84 and GCJ-02 coordinates, and only gcj2wgs is public. wgs2gcj applies the
 * forward offset: it evaluates transformLat and transformLon at the point's distance from
 * longitude 105 and latitude 35, then scales the results to degrees. gcj2wgs inverts that offset
 * by repeated correction, because the shown formulas have no closed-form inverse. Points outside
 * the outOfChina box come back unchanged.
 */
package com.valvalio.ec.unidesk.jt.utils.coord;

import java.util.HashMap;
import java.util.Map;

/**
 * WGS-84（GPS）坐标与 GCJ-02（国测局）坐标的换算。中国境外的坐标不偏移，原样返回。
 */
public class WgsToGcj02 {

    private static final double PI = Math.PI;
    // 克拉索夫斯基椭球长半轴
    private static final double A = 6378245.0;
    // 偏心率平方
    private static final double EE = 0.00669342162296594323;

    /**
     * GCJ-02 坐标转 WGS-84 坐标（逐次逼近，误差小于 1e-7 度）
     *
     * @return "lon"、"lat"
     */
    public static Map<String, Double> gcj2wgs(double lon, double lat) {
        Map<String, Double> result = new HashMap<String, Double>();
        double wgsLon = lon;
        double wgsLat = lat;
        // Fixed-point iteration starts from the GCJ-02 point itself and pushes the guess through
        // wgs2gcj. It then subtracts how far the result lands from the target, and each pass
        // shrinks the error. It stops when both components are under 1e-7 degrees or after 30
        // passes, and returns the last guess either way.
        if (!outOfChina(lon, lat)) {
            for (int i = 0; i < 30; i++) {
                double[] gcj = wgs2gcj(wgsLon, wgsLat);
                double dLon = gcj[0] - lon;
                double dLat = gcj[1] - lat;
                wgsLon -= dLon;
                wgsLat -= dLat;
                if (Math.abs(dLon) < 1e-7 && Math.abs(dLat) < 1e-7) {
                    break;
                }
            }
        }
        result.put("lon", wgsLon);
        result.put("lat", wgsLat);
        return result;
    }

    /**
     * WGS-84 坐标转 GCJ-02 坐标
     *
     * @return {经度, 纬度}
     */
    private static double[] wgs2gcj(double lon, double lat) {
        if (outOfChina(lon, lat)) {
            return new double[]{lon, lat};
        }
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Converts the offsets to degrees. Latitude is divided by the meridian radius of curvature
        // A(1-EE)/(1-EE·sin²φ)^1.5, and longitude by the parallel radius A·cosφ/sqrt(1-EE·sin²φ),
        // each multiplied by π/180.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{lon + dLon, lat + dLat};
    }

    private static boolean outOfChina(double lon, double lat) {
        // A plain rectangle in degrees; the strict comparisons count points exactly on an edge as
        // inside.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }
}
