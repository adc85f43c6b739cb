/*
 * List cell that shows each storage as text localised by the stage that owns it, and blank text
 * when the cell has no item.
 */
package kz.gov.quaberex.osgi.layer.basics.fx;

import javafx.scene.control.ListCell;

import kz.gov.quaberex.knca.basics.data.AllowedStorage;

class StorageListCell extends ListCell<AllowedStorage> {
    final AbstractStage owner;

    StorageListCell(AbstractStage stage) {
        super();
        owner = stage;
    }

    @Override
    protected void updateItem(AllowedStorage item, boolean empty) {
        super.updateItem(item, empty);

        if (item != null) {
            setText(owner.localiseStorage(item));
        } else {
            // Cells are reused for other rows, so an emptied cell must clear text left from its
            // earlier item.
            setText("");
        }
    }
}
