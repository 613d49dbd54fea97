/*
 * Json model of a shape group that keeps the group's name and its child items as given. It also
 * acts as a factory that turns itself into a ShapeGroup content object bound to a drawable and a
 * layer.
 */
package com.lansosdk.LanSongAe.layer.shape;

import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.layer.image.BaseLayer;
import com.lansosdk.LanSongAe.shape.content.ShapeContent;
import com.lansosdk.LanSongAe.shape.content.ShapeGroup;
import com.lansosdk.box.ProcessorFactory;

import java.util.List;

/**
 * A named group of shape items ("gr" in the json).
 */
public class ShapeGroupModel implements ProcessorFactory {
    private final String name;
    private final List<ProcessorFactory> items;

    public ShapeGroupModel(String name, List<ProcessorFactory> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public List<ProcessorFactory> getItems() {
        return items;
    }

    @Override
    public ShapeContent createProcessor(AeDrawable drawable, BaseLayer layer) {
        // Each call builds a new ShapeGroup; the model itself holds no drawing state.
        return new ShapeGroup(drawable, layer, this);
    }
}
