/*
 * Keeps the projects created by owners of shares marked accepted, comparing emails and status
 * case-insensitively; an empty share list yields an empty result.
 */
package com.example.ui

import com.example.data.DashboardShare
import com.example.data.ProjectWithStats

suspend fun sharedProjectsWithStats(
    allProj: List<ProjectWithStats>,
    shares: List<DashboardShare>
): List<ProjectWithStats> {
    
    val acceptedEmails = shares
        .filter { it.status.equals("accepted", ignoreCase = true) }
        .map { it.ownerEmail.lowercase() }

    return allProj.filter { item ->
        acceptedEmails.contains(item.project.createdBy.lowercase())
    }
}
