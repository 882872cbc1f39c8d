// Stand-in for Encumbered's ToolTipHandler: the mod's own tooltip drawer, which polis unregisters at client setup (it draws nothing here).
package com.khofonyx.encumbered.client;

public final class ToolTipHandler {
    private ToolTipHandler() {}
}
