/*
 * Keeps workflow definitions in memory, keyed by name; nothing is written to a database.
 */
package com.citrix.cpbm.workflow.persistence;

import com.citrix.cpbm.workflow.model.WorkflowDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The workflow definitions the customizations put in force, by name.
 */
public class WorkflowDefinitionDAO {

    private final Map<String, WorkflowDefinition> definitions = new ConcurrentHashMap<String, WorkflowDefinition>();

    public WorkflowDefinition findByName(String name) {
        return definitions.get(name);
    }

    /**
     * A definition saved under a name already present replaces the earlier one; a null name
     * throws, because ConcurrentHashMap rejects null keys.
     */
    public WorkflowDefinition save(WorkflowDefinition definition) {
        definitions.put(definition.getName(), definition);
        return definition;
    }
}
