/*
 * Passes the NeoForge loader kind to the shared mixin-enabling base class.
 */
package JP.BrileTec.font.bootstrap;

/**
 * NeoForge環境でのMixin有効化判定を、共通の基底クラスへ委譲する。
 */
public final class FontNeoForgeMixinPlugin extends AbstractFontMixinPlugin {
    public FontNeoForgeMixinPlugin() {
        super(FontUniversalRuntime.LoaderKind.NEOFORGE);
    }
}
