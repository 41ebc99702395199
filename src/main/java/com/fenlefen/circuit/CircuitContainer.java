/*
 * Holds a circuit container entity and its name; configure must run before getEntity.
 */
package com.fenlefen.circuit;

import com.fenlefen.es.Entity;

public class CircuitContainer {
    private Entity entity;
    private String name;

    public void configure(Entity ent) {
        this.entity = ent;
        this.name = entity.getStringValue("name");
    }

    public Entity getEntity() {
        return entity;
    }
}
