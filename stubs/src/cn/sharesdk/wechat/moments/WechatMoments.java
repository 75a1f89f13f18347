// Stand-in for cn.sharesdk.wechat.moments.WechatMoments (ShareSDK, not served by any registry):
// only its platform name.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
