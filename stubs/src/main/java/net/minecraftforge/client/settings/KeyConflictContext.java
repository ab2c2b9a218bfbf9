// Stand-in for Forge's KeyConflictContext: the stand-in's bindings are all universal, active everywhere.
package net.minecraftforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL;

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        return true;
    }
}
