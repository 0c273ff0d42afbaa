/*
 * Builds HTML as strings for two uses: printable documents and the interactive app page. The small
 * builders (button, input, form, table and the rest) emit data-action, data-json,
 * data-submit-action, data-filter and data-search attributes. The script inside page reads these
 * attributes and turns clicks and submissions into named actions with JSON payloads for the host.
 * Every interpolated value passes through esc, because attributes are single-quoted and the
 * content is raw HTML. table keeps a counter in the object so that each table gets its own id for
 * filtering.
 */
package mx.com.nornelia.asistencia.shared

object Ui {
    /**
     * When ticket is true, the page is an 80 mm roll with 4 mm margins, a 72 mm body and 9 px
     * table text; otherwise it is letter paper with 12 mm margins and a 205 mm body. The title is
     * escaped into both the title tag and h1, while body is inserted as it is, so it must already
     * be markup.
     */
    fun document(title: String, body: String, ticket: Boolean = false) = """<!doctype html><html lang='es'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>${esc(title)}</title><style>@page{size:${if(ticket)"80mm auto" else "letter"};margin:${if(ticket)"4mm" else "12mm"}}body{font:13px Arial,sans-serif;color:#193b2b;max-width:${if(ticket)"72mm" else "205mm"};margin:20px auto;padding:10px}h1,h2{font-size:18px;color:#075b28}table{border-collapse:collapse;width:100%;margin:12px 0;font-size:${if(ticket)"9px" else "11px"}}td,th{border-bottom:1px solid #d6e2d9;padding:6px;text-align:left;overflow-wrap:anywhere}th{background:#eaf4ed}.muted{white-space:pre-line;line-height:1.5}.qr{width:150px;height:150px}.logo{max-width:200px;max-height:100px}.grid{width:100%}@media print{body{margin:0;padding:0}tr{break-inside:avoid}thead{display:table-header-group}}a{color:#075b28}</style></head><body><h1>${esc(title)}</h1>$body</body></html>"""
    /**
     * The ampersand is replaced first; doing it later would turn the &lt; produced for < into
     * &amp;lt;. Both quote kinds are escaped because attributes are single-quoted and data-json
     * holds double quotes. Null gives an empty string.
     */
    fun esc(v: Any?) = (v?.toString() ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
    /**
     * data-json holds the payload map as escaped JSON; the page's click handler parses it back and
     * passes it, with data-action, to send. secondary only sets the lighter class.
     */
    fun button(label: String, action: String, data: JsMap = emptyMap(), secondary: Boolean = false) = "<button type='button' class='${if(secondary)"secondary" else ""}' data-action='${esc(action)}' data-json='${esc(Json.stringify(data))}'>${esc(label)}</button>"
    /**
     * Number inputs get step='any' so that decimals pass browser validation; a null value renders
     * as empty.
     */
    fun input(name: String, label: String, value: Any? = "", type: String = "text", required: Boolean = false) = "<label>${esc(label)}<input name='${esc(name)}' type='${esc(type)}' value='${esc(value)}' ${if(required)"required" else ""} ${if(type=="number")"step='any'" else ""}></label>"
    fun textarea(name: String, label: String, value: String = "") = "<label>${esc(label)}<textarea name='${esc(name)}' rows='3'>${esc(value)}</textarea></label>"
    /**
     * The page's submit handler overwrites every checkbox with its checked state, so this field
     * arrives as true or false instead of being left out when unchecked.
     */
    fun sw(name: String, label: String, checked: Boolean = false) = "<label class='sw'><input type='checkbox' name='${esc(name)}' ${if(checked)"checked" else ""}>${esc(label)}</label>"
    /**
     * Options are (value, text) pairs; the one whose value equals value is marked selected, and
     * when none matches the browser shows the first.
     */
    fun select(name: String, label: String, options: List<Pair<String, String>>, value: String = "") = "<label>${esc(label)}<select name='${esc(name)}'>${options.joinToString("") { (v,t) -> "<option value='${esc(v)}' ${if(v==value)"selected" else ""}>${esc(t)}</option>" }}</select></label>"
    /**
     * The submit handler sends this data-action with every named field as a string and checkboxes
     * as booleans.
     */
    fun form(action: String, content: String, submit: String = "Guardar") = "<form data-action='${esc(action)}'>$content<button type='submit'>${esc(submit)}</button></form>"
    /**
     * Inside a form, this button's data-submit-action replaces the form's data-action for that
     * submission; the handler reads it from the event's submitter or from the last clicked submit
     * button.
     */
    fun submit(label: String, action: String) = "<button type='submit' class='secondary' data-submit-action='${esc(action)}'>${esc(label)}</button>"
    fun hidden(name: String, value: Any?) = "<input type='hidden' name='${esc(name)}' value='${esc(value)}'>"
    fun card(content: String) = "<section class='card'>$content</section>"
    fun title(text: String) = "<h2>${esc(text)}</h2>"
    fun note(text: String) = "<p class='muted'>${esc(text)}</p>"
    /**
     * It is never reset, so ids grow grid0, grid1, … over the object's life and two tables in one
     * page never share an id.
     */
    private var tableCounter = 0
    /**
     * columns are (row key, header text) pairs, and each cell reads its value through JsMap.text,
     * so a missing key shows blank. A non-empty rowAction adds a Ver button to each row whose
     * payload is {"id": the row's key value}.
     */
    fun table(rows: List<JsMap>, columns: List<Pair<String, String>>, rowAction: String = "", key: String = "", filterable: Boolean = false): String {
        // Empty input produces a note instead of a table and uses up no id.
        if (rows.isEmpty()) return note("No hay registros con estos filtros.")
        val tableId = "grid${tableCounter++}"
        // data-filter names the table id. The page's input handler lowercases the query, strips
        // accents through NFD and hides the rows whose data-search does not contain it.
        val filter = if (filterable) "<input type='search' placeholder='Buscar en estos registros…' aria-label='Buscar en estos registros' data-filter='$tableId'>" else ""
        // Each row's data-search joins all its column values with spaces, so the filter matches
        // only on the shown cells.
        return filter + "<div class='grid'><table id='$tableId'><thead><tr>" + columns.joinToString("") { "<th>${esc(it.second)}</th>" } + (if(rowAction.isNotEmpty()) "<th></th>" else "") + "</tr></thead><tbody>" +
                rows.joinToString("") { r -> "<tr data-search='${esc(columns.joinToString(" ") { r.text(it.first) })}'>" + columns.joinToString("") { "<td>${esc(r.text(it.first))}</td>" } +
                (if (rowAction.isNotEmpty()) "<td>${button("Ver", rowAction, mapOf("id" to r.text(key)))}</td>" else "") + "</tr>" } + "</tbody></table></div>"
    }
    /**
     * Full app shell: a header with title and subtitle, Inicio and Volver buttons that send menu
     * and atras, the content unescaped and a #wait overlay; the CSP allows only inline styles and
     * scripts. The script's send ignores calls while busy, shows the overlay and disables every
     * button, then posts the action and JSON to window.NorneLia.event or the webkit nornelia
     * handler; it clears busy only when neither exists. arrangeActions groups runs of two or more
     * adjacent buttons into grids of up to 3 columns, or 8 on wide screens.
     */
    fun page(title: String, subtitle: String, content: String) = """<!doctype html><html lang='es'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1,viewport-fit=cover'><meta http-equiv='Content-Security-Policy' content="default-src 'none'; img-src data: https: content:; frame-src 'self' about: data:; media-src https: data: content:; style-src 'unsafe-inline'; script-src 'unsafe-inline';"><title>NorneLiaAsistencia</title><style>
 :root{--green:#00983a;--dark:#055a1c;--ink:#15352a;--muted:#60736b}*{box-sizing:border-box}body{margin:0;background:#f1f5f2;color:var(--ink);font:16px -apple-system,BlinkMacSystemFont,'Segoe UI',sans-serif}header{background:linear-gradient(120deg,#055a1c,#00983a);color:white;padding:18px 20px;padding:calc(18px + env(safe-area-inset-top)) 20px 18px;position:sticky;top:0;z-index:2}h1{font-size:24px;margin:0 0 5px}header p{margin:0;opacity:.86}main{max-width:1240px;margin:auto;padding:16px 14px 90px}.card{background:white;border-radius:18px;padding:20px;margin:12px 0;box-shadow:0 3px 15px #123d2910}h2{font-size:21px;margin:8px 0 18px}label{display:block;font-weight:600;margin:12px 0}input,select,textarea{display:block;width:100%;min-height:47px;border:1px solid #cad6cd;border-radius:10px;padding:10px;font:inherit;margin-top:6px;background:#fff;color:var(--ink)}input[type=checkbox]{display:inline;width:22px;min-height:22px;accent-color:var(--green);margin-right:10px;vertical-align:middle}.sw{font-weight:400}button{background:var(--green);color:white;border:0;border-radius:10px;padding:13px 17px;font:inherit;font-weight:600;font-size:16px;margin:5px 5px 5px 0;min-height:46px;cursor:pointer}button:disabled{opacity:.5}.secondary{background:#e7f1e9;color:#16502d}.tiles{display:grid;grid-template-columns:repeat(auto-fit,minmax(155px,1fr));gap:12px}.mesas-grid{grid-template-columns:minmax(0,1fr)}.mesas-grid>.card{min-width:0;margin:0}@media(min-width:768px){.mesas-grid{grid-template-columns:repeat(4,minmax(0,1fr))}}.action-tools{display:grid;grid-template-columns:repeat(var(--mobile-count),minmax(0,1fr));gap:7px;align-items:stretch}.action-tools>button{width:100%;min-width:0;min-height:54px;margin:0;padding:10px 6px;font-size:14px}@media(min-width:768px){.action-tools{grid-template-columns:repeat(var(--action-count),minmax(0,1fr))}}main>button,.card>button,form>button{width:100%}.touch-tools{display:grid;grid-template-columns:repeat(3,minmax(0,1fr));gap:7px;align-items:stretch}.touch-tools>button,.touch-tools>.use-models{margin:0;min-width:0;font-size:14px;padding:10px 6px;display:flex;align-items:center;justify-content:center;min-height:58px;text-align:center}.use-models{border-radius:10px;background:#e7f1e9}.use-models input{flex-shrink:0}@media(min-width:768px){.touch-tools{grid-template-columns:repeat(8,minmax(0,1fr))}}.tile{display:flex;flex-direction:column;background:white;border-radius:16px;padding:18px;box-shadow:0 2px 10px #16482412}.tile button{width:100%;margin-top:auto}.compact{grid-template-columns:repeat(auto-fit,minmax(140px,1fr));gap:8px}.compact .tile{padding:12px}.compact h2{font-size:17px;margin:4px 0 8px}.compact .muted{margin:4px 0 10px}.photo{width:100%;height:120px;object-fit:contain;border-radius:10px}.muted{color:var(--muted);white-space:pre-line;line-height:1.5}.grid{overflow:auto}table{border-collapse:collapse;width:100%;font-size:14px}td,th{padding:12px 9px;border-bottom:1px solid #e4ebe6;text-align:left;white-space:pre-line}th{background:#edf5ef;white-space:nowrap}nav{margin-bottom:12px}footer{position:fixed;bottom:0;background:#fff;border-top:1px solid #dce7df;width:100%;padding:8px 15px;padding:8px 15px calc(8px + env(safe-area-inset-bottom));font-size:13px;color:var(--muted)}.split{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:12px}#wait{position:fixed;inset:0;background:#052b1bbd;color:white;z-index:10;display:none;align-items:center;justify-content:center;font-size:22px;text-align:center;padding:25px}@media print{header,nav,footer,button,form,#wait{display:none}.card{box-shadow:none;padding:0}body{background:white}main{padding:0}.grid{overflow:visible}td{font-size:10px}}
 </style></head><body><header><h1>${esc(title)}</h1><p>${esc(subtitle)}</p></header><main><nav>${button("⌂ Inicio","menu",secondary=true)}${button("‹ Volver","atras",secondary=true)}</nav>$content</main><footer>NorneLia · Checador de empleados · 1.0.0</footer><div id='wait'>Procesando…<br>Espera la confirmación.</div><script>
 function arrangeActions(){document.querySelectorAll('main,.card,nav,form').forEach(container=>{if(container.closest('.touch-tools,.action-tools'))return;let run=[];const wrap=()=>{if(run.length>1){const bar=document.createElement('div');bar.className='action-tools';bar.style.setProperty('--mobile-count',Math.min(3,run.length));bar.style.setProperty('--action-count',Math.min(8,run.length));container.insertBefore(bar,run[0]);run.forEach(b=>bar.appendChild(b))}run=[]};Array.from(container.children).forEach(child=>{if(child.tagName==='BUTTON')run.push(child);else wrap()});wrap()})}
 arrangeActions();
 document.addEventListener('change',e=>{if(e.target.matches('[data-use-models]'))send('usarModelos',{usar:e.target.checked})});
 document.addEventListener('change',e=>{if(e.target.matches('[data-use-photos]'))send('usarFotos',{usar:e.target.checked})});
 let isBusy=false;
 function busy(v){isBusy=v;document.getElementById('wait').style.display=v?'flex':'none';document.querySelectorAll('button').forEach(x=>x.disabled=v)}
 function send(a,p){if(isBusy)return;busy(true);const s=JSON.stringify(p||{});if(window.NorneLia)NorneLia.event(a,s);else if(window.webkit)webkit.messageHandlers.nornelia.postMessage({action:a,json:s});else busy(false)}
 function updateChat(fragment){const p=JSON.parse(fragment),box=document.querySelector('[data-chat-jid]');if(!box||box.dataset.chatJid!==p.jid||box.dataset.chatOwner!==p.owner)return;const status=document.getElementById('chat-status');if(p.error){if(status)status.textContent=p.error;return}if(status)status.textContent='Conectado';const nearBottom=window.scrollY+window.innerHeight>=document.documentElement.scrollHeight-300;box.innerHTML=p.html;if(nearBottom){const composer=document.getElementById('chat-composer');if(composer)composer.scrollIntoView({block:'end'})}}
 let submitButton=null;document.addEventListener('click',e=>{submitButton=e.target.closest('button[type=submit]');const b=e.target.closest('[data-action]');if(b&&b.tagName!=='FORM'){e.preventDefault();const p=JSON.parse(b.dataset.json||'{}');if(b.dataset.action==='chatActualizar')p.borrador=(document.querySelector('[name=texto]')||{}).value||'';if(p.reportKey){const section=Array.from(document.querySelectorAll('[data-report-key]')).find(x=>x.dataset.reportKey===p.reportKey);p.search=(section&&section.querySelector('[data-filter]')||{}).value||''}send(b.dataset.action,p)}});
 document.addEventListener('input',e=>{if(e.target.dataset.filter){const q=e.target.value.toLowerCase().normalize('NFD').replace(/[\u0300-\u036f]/g,'');document.getElementById(e.target.dataset.filter).querySelectorAll('tbody tr').forEach(r=>r.style.display=(r.dataset.search||'').toLowerCase().normalize('NFD').replace(/[\u0300-\u036f]/g,'').includes(q)?'':'none')}});
 document.addEventListener('submit',e=>{e.preventDefault();const p={};new FormData(e.target).forEach((v,k)=>p[k]=v);e.target.querySelectorAll('input[type=checkbox]').forEach(x=>p[x.name]=x.checked);send(((e.submitter||submitButton||{}).dataset||{}).submitAction||e.target.dataset.action,p)});
 </script></body></html>"""

}
