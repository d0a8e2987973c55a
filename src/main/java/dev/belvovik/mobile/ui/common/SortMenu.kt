/*
 * Shows a sort icon button that opens a dropdown of labelled sort fields. The selected field's
 * label carries an arrow for the current direction, and picking any item closes the menu and
 * passes its field to onSelect.
 */
package dev.belvovik.mobile.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun <T> SortMenuButton(
    options: List<Pair<T, String>>,
    selectedField: T,
    direction: SortDirection,
    onSelect: (T) -> Unit,
) {
    // Only the open state lives here; the caller owns the selected field and direction.
    var expanded by remember { mutableStateOf(false) }
    // For example, an ascending selection on label "Name" shows "Name ↑".
    val arrow = if (direction == SortDirection.ASCENDING) "↑" else "↓"
    IconButton(onClick = { expanded = true }) {
        Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Ordenar")
    }
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
        options.forEach { (field, label) ->
            val isSelected = field == selectedField
            DropdownMenuItem(
                text = { Text(if (isSelected) "$label $arrow" else label) },
                onClick = { expanded = false; onSelect(field) },
            )
        }
    }
}
