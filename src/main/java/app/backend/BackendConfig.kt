package app.backend

import app.encoding.EventBatch
import com.google.firebase.encoders.DataEncoder
import com.google.firebase.encoders.ObjectEncoder
import com.google.firebase.encoders.json.JsonDataEncoderBuilder

// Settings of the events backend: read timeout and the JSON encoder of event batches.
class BackendConfig(
    val readTimeout: Int = 40000,
    val encoder: DataEncoder = JsonDataEncoderBuilder()
        .registerEncoder(EventBatch::class.java, ObjectEncoder<EventBatch> { batch, context ->
            context.add("backend", batch.backendName).add("events", batch.events)
        })
        .build(),
)
