/*
 * A small AML mod for the tests: an arm64 shared library exporting the two callbacks AML needs.
 * build/test-mods.sh builds it in versions that differ in VERSION, one with a large .bss and one
 * that also exports a symbol with a 300-character name, as C++ mangled names can be.
 */
struct ModInfo { const char *id, *name, *version, *author; };
static struct ModInfo info = { "test.mod", "Mod de teste", VERSION, "testes" };
#ifdef LARGE_BSS
char scratch[8 << 20];
#endif
#ifdef LONG_SYMBOL
#define NAME50 "name_of_fifty_characters_for_a_long_exported_symb_"
void long_symbol(void) __asm__(NAME50 NAME50 NAME50 NAME50 NAME50 NAME50);
void long_symbol(void) { }
#endif

void *__GetModInfo(void) { return &info; }
void OnModLoad(void) { }
