// Stand-in for ReplayMod's replay module: installed by the host; a replay handler exists while a replay is open.
package com.replaymod.replay;

import net.fabricmc.loader.api.FabricLoader;

public class ReplayModReplay {
    public static ReplayModReplay instance;
    private Object replayHandler;

    /** Makes ReplayMod count as loaded, as if its jar were in the mods folder. */
    public static void install() {
        instance = new ReplayModReplay();
        FabricLoader.getInstance().addMod("replaymod");
    }

    /**
     * Returns Object here, not ReplayHandler.
     */
    public Object getReplayHandler() { return replayHandler; }

    public void setReplayOpen(boolean open) { replayHandler = open ? new Object() : null; }
}
