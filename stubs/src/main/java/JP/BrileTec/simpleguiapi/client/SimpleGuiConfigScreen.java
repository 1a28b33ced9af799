// Stand-in for SimpleGuiAPI's SimpleGuiConfigScreen: a settings screen built from a SimpleGuiDefinition.
package JP.BrileTec.simpleguiapi.client;

import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition;
import JP.BrileTec.simpleguiapi.api.TranslationResolver;

import net.minecraft.class_437;

public class SimpleGuiConfigScreen extends class_437 {
    protected final class_437 parent;
    protected final SimpleGuiDefinition definition;
    protected final TranslationResolver translationResolver;
    protected String currentTabId;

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

    @Override
    public void method_25419() {
        definition.callbacks.close().run();
        field_22787.method_1507(parent);
    }
}
