package dev.belvovik.mobile.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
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

/**
 * Filter menu over (value, label) options. [allLabel] comes first and stands for no filter (null);
 * a check marks the option equal to [selected].
 */
@Composable
fun FilterMenuButton(
    options: List<Pair<String, String>>,
    selected: String?,
    allLabel: String,
    onSelect: (String?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    IconButton(onClick = { expanded = true }) {
        Icon(Icons.Filled.FilterList, contentDescription = "Filter")
    }
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
        (listOf(null to allLabel) + options).forEach { (value, label) ->
            // Any pick closes the menu, even the option already selected.
            DropdownMenuItem(
                text = { Text(if (value == selected) "✓ $label" else label) },
                onClick = { expanded = false; onSelect(value) },
            )
        }
    }
}
