/*
 * Stand-in for the MagicIndicator library (net.lucode.hackware.magicindicator), which no registry
 * serves here. Written from its callers (com.zenravik.a19m.Adapter.YearIndicatorAdapter) with only
 * what they use.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * A navigator's title view. The callers call none of its methods, so it declares none.
 */
public interface IPagerTitleView {
}
