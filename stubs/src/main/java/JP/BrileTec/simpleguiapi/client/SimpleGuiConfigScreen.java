// Stand-in for SimpleGuiAPI's SimpleGuiConfigScreen: a settings screen built from a SimpleGuiDefinition, laid out on a
// 12-unit grid below a row of tabs, with Save, Reset, Close and reload buttons, key capture and an overlay area.
package JP.BrileTec.simpleguiapi.client;

import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.ButtonControl;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.Control;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.KeyBindSetting;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.SettingEntry;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.SliderControl;
import JP.BrileTec.simpleguiapi.api.SimpleGuiTab;
import JP.BrileTec.simpleguiapi.api.TranslationResolver;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

public class SimpleGuiConfigScreen extends class_437 {
    private static final int MARGIN = 6;
    private static final int ROW = 16;
    private static final int TABS_Y = 20;

    protected final class_437 parent;
    protected final SimpleGuiDefinition definition;
    protected final TranslationResolver translationResolver;
    protected String currentTabId;
    private KeyBindSetting capturing;

    public SimpleGuiConfigScreen(class_437 parent, SimpleGuiDefinition definition, TranslationResolver translationResolver) {
        super(translationResolver.tr(definition.titleKey));
        this.parent = parent;
        this.definition = definition;
        this.translationResolver = translationResolver;
        this.currentTabId = definition.tabs.isEmpty() ? null : definition.tabs.getFirst().id();
    }

    public void inheritViewState(SimpleGuiConfigScreen previous) {
        this.currentTabId = previous.currentTabId;
    }

    // A widget of the current view: a tab, control, entry or bottom button (save, reset, close, reload).
    public record Widget(String id, int x, int y, int width, int height, Object item) {
    }

    public List<Widget> widgets() {
        List<Widget> widgets = new ArrayList<>();
        SimpleGuiTab tab = null;
        for (int i = 0; i < definition.tabs.size(); i++) {
            SimpleGuiTab each = definition.tabs.get(i);
            widgets.add(new Widget(each.id(), MARGIN + i * 72, TABS_Y, 70, ROW - 2, each));
            tab = each.id().equals(currentTabId) ? each : tab;
        }
        int width = field_22789 - 2 * MARGIN;
        List<Object> controls = new ArrayList<>();
        List<Object> entries = new ArrayList<>();
        definition.controls.stream().filter(control -> control.tabId.equals(currentTabId)).forEach(controls::add);
        for (SettingEntry entry : definition.entries) {
            if (entry.tabId.equals(currentTabId) || tab != null && tab.showsAll()) {
                entries.add(entry);
            }
        }
        int entriesTop = grid(widgets, controls, TABS_Y + ROW + 4, width) + 4;
        boolean overlay = definition.overlayRenderer != null && definition.overlayVisible.getAsBoolean();
        grid(widgets, entries, entriesTop, overlay ? width / 2 - 2 : width);
        int bottom = field_22790 - ROW - 4;
        if (overlay) {
            widgets.add(new Widget("overlay", MARGIN + width / 2, entriesTop, width - width / 2, bottom - 4 - entriesTop, definition.overlay));
        }
        widgets.add(new Widget("save", MARGIN, bottom, 80, ROW - 2, definition.callbacks.save()));
        widgets.add(new Widget("reset", MARGIN + 84, bottom, 80, ROW - 2, definition.callbacks.reset()));
        widgets.add(new Widget("close", MARGIN + 168, bottom, 80, ROW - 2, (Runnable) this::method_25419));
        if (definition.reloadAction != null) {
            widgets.add(new Widget("reload", field_22789 - MARGIN - 80, bottom, 80, ROW - 2, definition.reloadAction));
        }
        return widgets;
    }

    private int grid(List<Widget> widgets, List<Object> items, int top, int width) {
        int column = 0;
        int y = top;
        for (Object item : items) {
            int units = item instanceof Control control ? control.widthUnits : ((SettingEntry) item).widthUnits;
            if (column + units > 12) {
                column = 0;
                y += ROW;
            }
            String id = item instanceof Control control ? control.id : ((SettingEntry) item).translationKey;
            widgets.add(new Widget(id, MARGIN + column * width / 12, y, units * width / 12 - 2, ROW - 2, item));
            column += units;
        }
        return items.isEmpty() ? top : y + ROW;
    }

    public Widget widget(String id) {
        return widgets().stream().filter(widget -> widget.id().equals(id)).findFirst().orElse(null);
    }

    // Sets a slider as a drag would, if it is active.
    public void slide(String id, double value) {
        if (widget(id) instanceof Widget widget && widget.item() instanceof SliderControl slider && slider.active.getAsBoolean()) {
            slider.setter.accept(value);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (capturing != null) {
            return bindCaptured(class_3675.class_306.mouse(click.buttonInfo().button()));
        }
        Widget widget = widgets().stream()
                .filter(each -> click.x() >= each.x() && click.x() < each.x() + each.width()
                        && click.y() >= each.y() && click.y() < each.y() + each.height())
                .findFirst().orElse(null);
        if (widget == null) {
            return false;
        }
        boolean largeStep = (click.buttonInfo().modifiers() & 1) != 0;
        switch (widget.item()) {
            case SimpleGuiTab tab -> currentTabId = tab.id();
            case Control control when !control.active.getAsBoolean() -> {
            }
            case ButtonControl button -> button.action.run();
            case SliderControl slider ->
                    slider.setter.accept(slider.min + (click.x() - widget.x()) / widget.width() * (slider.max - slider.min));
            case KeyBindSetting key -> capturing = key;
            case SettingEntry entry when click.buttonInfo().button() == 1 -> entry.decrement(largeStep);
            case SettingEntry entry -> entry.increment(largeStep);
            case Runnable action -> action.run();
            default -> {
            }
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (capturing == null) {
            return super.method_25404(input);
        }
        return bindCaptured(class_3675.class_306.keyboard(input.key()));
    }

    // The key or mouse button pressed while an entry captures becomes its binding; the key map is rebuilt.
    private boolean bindCaptured(class_3675.class_306 key) {
        capturing.keyBinding.method_1422(key);
        class_304.method_1426();
        capturing = null;
        return true;
    }

    @Override
    public void method_29638(List<Path> paths) {
        definition.callbacks.filesDropped().accept(paths);
    }

    @Override
    public void method_25419() {
        definition.callbacks.close().run();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, 6, 0xFFFFFF);
        for (Widget widget : widgets()) {
            boolean active = !(widget.item() instanceof Control control) || control.active.getAsBoolean();
            boolean current = widget.item() instanceof SimpleGuiTab tab && tab.id().equals(currentTabId);
            context.method_25294(widget.x(), widget.y(), widget.x() + widget.width(), widget.y() + widget.height(),
                    current ? 0xFF707070 : active ? 0xFF484848 : 0xFF2C2C2C);
            int textY = widget.y() + 3;
            int color = active ? 0xFFFFFF : 0x808080;
            int centerX = widget.x() + widget.width() / 2;
            switch (widget.item()) {
                case SimpleGuiTab tab -> context.method_27534(field_22793, translationResolver.tr(tab.translationKey()), centerX, textY, color);
                case SliderControl slider -> {
                    int knob = widget.x() + (int) ((slider.getter.getAsDouble() - slider.min) / (slider.max - slider.min) * (widget.width() - 4));
                    context.method_25294(knob, widget.y(), knob + 4, widget.y() + widget.height(), 0xFFC0C0C0);
                    context.method_27534(field_22793, slider.label.get(), centerX, textY, color);
                }
                case Control control -> context.method_27534(field_22793, control.label.get(), centerX, textY, color);
                case SimpleGuiDefinition.OverlayInteractionHandler overlay -> definition.overlayRenderer.accept(new OverlayArea(
                        context, field_22793, field_22787, widget.x(), widget.y(), widget.width(), widget.height()));
                case SettingEntry entry -> {
                    class_2561 value = entry.valueText(translationResolver, definition, entry == capturing);
                    context.method_51439(field_22793, translationResolver.tr(entry.translationKey), widget.x() + 4, textY, color, true);
                    context.method_51439(field_22793, value, widget.x() + widget.width() - 4 - field_22793.method_27525(value), textY, 0xFFFF80, true);
                }
                default -> context.method_27534(field_22793, translationResolver.tr(widget.id().equals("reload")
                        ? definition.reloadKey : "simpleguiapi.button." + widget.id()), centerX, textY, color);
            }
        }
    }

    private record OverlayArea(class_332 context, class_327 renderer, class_310 client, int contentX, int contentY,
                               int contentWidth, int contentHeight) implements SimpleGuiDefinition.OverlayRenderContext {
        @Override
        public int fontHeight() {
            return renderer.field_2000;
        }

        @Override
        public void fill(int x1, int y1, int x2, int y2, int argb) {
            context.method_25294(x1, y1, x2, y2, argb);
        }

        @Override
        public void drawText(class_2561 text, int x, int y, int argb, boolean shadow) {
            context.method_51439(renderer, text, x, y, argb, shadow);
        }

        @Override
        public void drawCenteredText(class_2561 text, int centerX, int y, int argb) {
            context.method_27534(renderer, text, centerX, y, argb);
        }

        // Draws the registered texture's image (ABGR pixels) scaled into the given rectangle.
        @Override
        public void drawTexture(Object identifier, int x, int y, int width, int height, int textureWidth, int textureHeight) {
            if (!(client.method_1531().method_4619((class_2960) identifier) instanceof class_1043 texture)
                    || !(texture.method_4525() instanceof class_1011 image)) {
                return;
            }
            BufferedImage pixels = new BufferedImage(image.method_4307(), image.method_4323(), BufferedImage.TYPE_INT_ARGB);
            for (int row = 0; row < image.method_4323(); row++) {
                for (int column = 0; column < image.method_4307(); column++) {
                    int abgr = image.method_4315(column, row);
                    pixels.setRGB(column, row, abgr & 0xFF00FF00 | (abgr >> 16) & 0xFF | (abgr & 0xFF) << 16);
                }
            }
            context.graphics().drawImage(pixels, x, y, width, height, null);
        }
    }
}
