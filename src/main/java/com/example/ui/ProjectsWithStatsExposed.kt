package com.example.ui

import com.example.data.ProjectWithStats

// Filters the ProjectWithStats list by creator, category and
// case-insensitive search query.
internal fun filterProjectsWithStats(
    list: List<ProjectWithStats>,
    query: String,
    cat: String,
    dashEmail: String,
): List<ProjectWithStats> {
    // Scope by createdBy; email match is case-insensitive.
    var res = list.filter { it.project.createdBy.equals(dashEmail, true) }

    // Filter by category
    if (cat != "All") {
        // Only exactly "All" skips this; "all" still filters. Category must equal the whole name
        // but may appear anywhere in the description.
        res = res.filter {
            it.project.projectName.equals(cat, ignoreCase = true) ||
            it.project.description.contains(cat, ignoreCase = true)
        }
    }

    // Filter by search query
    if (query.isNotBlank()) {
        // Both filters apply together.
        res = res.filter {
            it.project.projectName.contains(query, ignoreCase = true) ||
            it.project.description.contains(query, ignoreCase = true)
        }
    }

    return res
}
