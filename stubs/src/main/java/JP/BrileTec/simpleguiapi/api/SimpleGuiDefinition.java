// Stand-in for SimpleGuiAPI's SimpleGuiDefinition: the tabs, entries, controls and callbacks of a settings screen.
package JP.BrileTec.simpleguiapi.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_304;

public final class SimpleGuiDefinition {
    public final String titleKey;
    public final List<SimpleGuiTab> tabs;
    public final List<SettingEntry> entries;
    public final List<Control> controls;
    public final SimpleGuiCallbacks callbacks;
    public final String reloadKey;
    public final Runnable reloadAction;
    public final OverlayInteractionHandler overlay;
    public final BooleanSupplier overlayVisible;
    public final Consumer<OverlayRenderContext> overlayRenderer;

    private SimpleGuiDefinition(Builder builder) {
        this.titleKey = builder.titleKey;
        this.tabs = List.copyOf(builder.tabs);
        this.entries = List.copyOf(builder.entries);
        this.controls = List.copyOf(builder.controls);
        this.callbacks = builder.callbacks;
        this.reloadKey = builder.reloadKey;
        this.reloadAction = builder.reloadAction;
        this.overlay = builder.overlay;
        this.overlayVisible = builder.overlayVisible;
        this.overlayRenderer = builder.overlayRenderer;
    }

    public static Builder builder(String titleKey) {
        return new Builder(titleKey);
    }

    public static final class Builder {
        private final String titleKey;
        private final List<SimpleGuiTab> tabs = new ArrayList<>();
        private final List<SettingEntry> entries = new ArrayList<>();
        private final List<Control> controls = new ArrayList<>();
        private SimpleGuiCallbacks callbacks = SimpleGuiCallbacks.of(() -> {
        }, () -> {
        }, () -> {
        }, paths -> {
        });
        private String reloadKey;
        private Runnable reloadAction;
        private OverlayInteractionHandler overlay;
        private BooleanSupplier overlayVisible = () -> false;
        private Consumer<OverlayRenderContext> overlayRenderer;

        private Builder(String titleKey) {
            this.titleKey = titleKey;
        }

        public Builder addTab(SimpleGuiTab tab) {
            tabs.add(tab);
            return this;
        }

        public Builder addEntry(SettingEntry entry) {
            entries.add(entry);
            return this;
        }

        public Builder addControl(Control control) {
            controls.add(control);
            return this;
        }

        public Builder callbacks(SimpleGuiCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder reloadButton(String translationKey, Runnable action) {
            this.reloadKey = translationKey;
            this.reloadAction = action;
            return this;
        }

        // The overlay, drawn by the renderer in a content area beside the settings while visible is true.
        public Builder overlay(OverlayInteractionHandler overlay, BooleanSupplier visible, Consumer<OverlayRenderContext> renderer) {
            this.overlay = overlay;
            this.overlayVisible = visible;
            this.overlayRenderer = renderer;
            return this;
        }

        public SimpleGuiDefinition build() {
            return new SimpleGuiDefinition(this);
        }
    }

    public abstract static class SettingEntry {
        public final String tabId;
        public final String translationKey;
        public final int widthUnits;

        protected SettingEntry(String tabId, String translationKey) {
            this(tabId, translationKey, 12);
        }

        protected SettingEntry(String tabId, String translationKey, int widthUnits) {
            this.tabId = tabId;
            this.translationKey = translationKey;
            this.widthUnits = widthUnits;
        }

        public abstract class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey);

        public abstract void increment(boolean largeStep);

        public abstract void decrement(boolean largeStep);
    }

    public static class KeyBindSetting extends SettingEntry {
        public final class_304 keyBinding;

        public KeyBindSetting(String tabId, String translationKey, class_304 keyBinding, int widthUnits) {
            super(tabId, translationKey, widthUnits);
            this.keyBinding = keyBinding;
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            if (capturingKey) {
                return class_2561.method_43470("> " + tr.tr(keyBinding.boundKey().method_1441()).method_10851() + " <");
            }
            return tr.tr(keyBinding.boundKey().method_1441());
        }

        @Override
        public void increment(boolean largeStep) {
        }

        @Override
        public void decrement(boolean largeStep) {
        }
    }

    public abstract static class Control {
        public final String tabId;
        public final String id;
        public final int widthUnits;
        public final Supplier<class_2561> label;
        public final BooleanSupplier active;

        protected Control(String tabId, String id, int widthUnits, Supplier<class_2561> label, BooleanSupplier active) {
            this.tabId = tabId;
            this.id = id;
            this.widthUnits = widthUnits;
            this.label = label;
            this.active = active;
        }
    }

    public static final class ButtonControl extends Control {
        public final Runnable action;

        public ButtonControl(String tabId, String id, int widthUnits, Supplier<class_2561> label, Runnable action) {
            this(tabId, id, widthUnits, label, action, () -> true);
        }

        public ButtonControl(String tabId, String id, int widthUnits, Supplier<class_2561> label, Runnable action, BooleanSupplier active) {
            super(tabId, id, widthUnits, label, active);
            this.action = action;
        }
    }

    public static final class SliderControl extends Control {
        public final DoubleSupplier getter;
        public final DoubleConsumer setter;
        public final double min;
        public final double max;

        public SliderControl(String tabId, String id, int widthUnits, Supplier<class_2561> label, DoubleSupplier getter,
                             DoubleConsumer setter, double min, double max, BooleanSupplier active) {
            super(tabId, id, widthUnits, label, active);
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
        }
    }

    public interface OverlayInteractionHandler {
    }

    public interface OverlayRenderContext {
        int contentX();

        int contentY();

        int contentWidth();

        int contentHeight();

        int fontHeight();

        void fill(int x1, int y1, int x2, int y2, int argb);

        void drawText(class_2561 text, int x, int y, int argb, boolean shadow);

        void drawCenteredText(class_2561 text, int centerX, int y, int argb);

        void drawTexture(Object identifier, int x, int y, int width, int height, int textureWidth, int textureHeight);
    }
}
