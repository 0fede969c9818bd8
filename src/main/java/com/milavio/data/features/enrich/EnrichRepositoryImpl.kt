package com.milavio.data.features.enrich

import com.milavio.domain.features.enrich.EnrichRepository
import com.milavio.domain.features.enrich.models.EnrichRequest
import com.milavio.domain.features.enrich.models.EnrichResponse

class EnrichRepositoryImpl(private val enrichRestSource: EnrichRestSource) : EnrichRepository {
    override suspend fun getEnrichmentContacts(request: EnrichRequest): EnrichResponse =
        enrichRestSource.getEnrichmentContacts(request)
}
